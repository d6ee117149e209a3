package com.telvania.chat.ui.settings

import android.text.format.Formatter
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.telvania.chat.data.local.ConversationStorageUsage
import com.telvania.chat.data.repository.StorageFileItem

/**
 * The app's storage on this device: the database, caches, custom backgrounds and pending uploads,
 * each conversation's stored attachments, and the downloaded and recorded files, with clean-up.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun StorageScreen(
    onBack: () -> Unit,
    viewModel: StorageViewModel = hiltViewModel(),
) {
    val state = viewModel.state.collectAsStateWithLifecycle()
    val snackbarHostState = remember { SnackbarHostState() }
    val pruneConversation = remember { mutableStateOf<ConversationStorageUsage?>(null) }
    val pendingFile = remember { mutableStateOf<StorageFileItem?>(null) }
    val fileConfirmed = remember { mutableStateOf(false) }
    val message = state.value.error ?: state.value.notice
    LaunchedEffect(message) {
        if (message != null) {
            snackbarHostState.showSnackbar(message)
            viewModel.consumeMessages()
        }
    }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("存储空间") },
                navigationIcon = { IconButton(onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回") } },
                actions = {
                    IconButton(viewModel::refresh, enabled = !state.value.loading && !state.value.busy) {
                        Icon(Icons.Default.Refresh, "刷新")
                    }
                },
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
    ) { padding ->
        val usage = state.value.usage
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            if (state.value.loading) item { LinearProgressIndicator(Modifier.fillMaxWidth()) }
            item {
                Card(Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        SectionHeader("数据库", usage.databaseBytes)
                        SectionHeader("图片、语音和更新缓存", usage.cacheBytes)
                        SectionHeader("自定义背景", usage.backgroundBytes)
                        SectionHeader("待发送（${usage.pendingCount} 条）", usage.pendingBytes)
                        OutlinedButton(viewModel::clearCaches, Modifier.fillMaxWidth(), enabled = !state.value.busy) { Text("清理缓存") }
                        OutlinedButton(viewModel::clearBackgrounds, Modifier.fillMaxWidth(), enabled = !state.value.busy) { Text("清理自定义背景") }
                    }
                }
            }
            item { SectionHeader("聊天记录", usage.conversations.sumOf { it.bytes }) }
            val conversations = usage.conversations
            items(
                conversations.size,
                key = ConversationKeyLookup({ (it as ConversationStorageUsage).conversationId }, conversations),
                contentType = ConversationContentTypeLookup(ConversationNullContentType, conversations),
            ) { index -> ConversationCardItem(conversations, pruneConversation, state)(this, index) }
            item { UserDownloadHeader(usage)(this) }
            val downloads = usage.downloads
            items(
                downloads.size,
                key = DownloadKeyLookup({ (it as StorageFileItem).id }, downloads),
                contentType = DownloadContentTypeLookup(DownloadNullContentType, downloads),
            ) { index -> DownloadFileItem(downloads, state, pendingFile, fileConfirmed)(this, index) }
            item { SectionHeader("录音", usage.recordingBytes) }
            val recordings = usage.recordings
            items(
                recordings.size,
                key = RecordingKeyLookup({ (it as StorageFileItem).id }, recordings),
                contentType = RecordingContentTypeLookup(RecordingNullContentType, recordings),
            ) { index -> RecordingFileItem(recordings, state, pendingFile, fileConfirmed)(this, index) }
        }
    }
    pruneConversation.value?.let { usage ->
        AlertDialog(
            onDismissRequest = { pruneConversation.value = null },
            title = { Text("修剪本地聊天记录") },
            text = { Text("删除本机已同步的消息，可随时从服务器重新加载；待发送消息会保留。") },
            confirmButton = {
                TextButton(onClick = {
                    pruneConversation.value = null
                    viewModel.pruneConversation(usage.conversationId)
                }) { Text("修剪") }
            },
            dismissButton = { TextButton(onClick = { pruneConversation.value = null }) { Text("取消") } },
        )
    }
    pendingFile.value?.let { file ->
        AlertDialog(
            onDismissRequest = { pendingFile.value = null },
            title = { Text("删除文件") },
            text = {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(fileConfirmed.value, { fileConfirmed.value = it })
                    Text("从本机删除 ${file.name}，删除后无法恢复")
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        pendingFile.value = null
                        viewModel.deleteFile(file.kind, file.id)
                    },
                    enabled = fileConfirmed.value,
                ) { Text("删除", color = MaterialTheme.colorScheme.error) }
            },
            dismissButton = { TextButton(onClick = { pendingFile.value = null }) { Text("取消") } },
        )
    }
}

/** The screen state behind a State that the item classes hold untyped. */
internal fun storageScreenState(state: State<*>): StorageUiState = state.value as StorageUiState

/** A title with its size on the right. */
@Composable
internal fun SectionHeader(title: String, bytes: Long) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(title, Modifier.weight(1f), fontWeight = FontWeight.SemiBold)
        Text(Formatter.formatShortFileSize(LocalContext.current, bytes), color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

/** One conversation's stored attachments and the way to prune its local history. */
@Composable
internal fun ConversationCardContent(
    usage: ConversationStorageUsage,
    pruneConversation: MutableState<ConversationStorageUsage?>,
    state: State<*>,
) {
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        SectionHeader("会话 ${usage.conversationId}", usage.bytes)
        OutlinedButton(
            onClick = { pruneConversation.value = usage },
            modifier = Modifier.fillMaxWidth(),
            enabled = !storageScreenState(state).busy,
        ) { Text("修剪本地记录") }
    }
}

/** A stored file with its size, and a delete button that asks first. */
@Composable
internal fun FileRow(item: StorageFileItem, canDelete: Boolean, onRequestDelete: () -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(item.name)
            Text(
                Formatter.formatShortFileSize(LocalContext.current, item.size),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        TextButton(onRequestDelete, enabled = canDelete) { Text("删除") }
    }
}

/** Asks to confirm the deletion of [file]: the confirmation starts unchecked for each file. */
internal class FileDeleteConfirm(
    private val file: StorageFileItem,
    private val pendingFile: MutableState<StorageFileItem?>,
    private val fileConfirmed: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        fileConfirmed.value = false
        pendingFile.value = file
    }
}

internal typealias RecordingDeleteConfirm = FileDeleteConfirm
