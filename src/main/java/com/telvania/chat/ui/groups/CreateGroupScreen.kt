package com.telvania.chat.ui.groups

import android.content.Intent
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.compose.runtime.saveable.rememberSaveable
import coil.compose.AsyncImage
import com.telvania.chat.ui.Avatar
import com.telvania.chat.ui.main.MainViewModel

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CreateGroupScreen(onBack: () -> Unit, openChat: (String) -> Unit, model: MainViewModel = hiltViewModel()) {
    var title by rememberSaveable { mutableStateOf("") }
    // Unlike the title and the avatar, the selection uses plain remember, so it resets on a
    // configuration change.
    var selected by remember { mutableStateOf(setOf<String>()) }
    // The URI is kept as a String because a String can be saved in the instance state; it is
    // parsed back on each recomposition.
    var avatarUriString by rememberSaveable { mutableStateOf<String?>(null) }
    val uri = avatarUriString?.let { Uri.parse(it) }
    val uiState by model.state.collectAsStateWithLifecycle()
    val snackbarHostState = remember { SnackbarHostState() }
    val context = LocalContext.current

    val avatarPicker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { picked ->
        if (picked != null) {
            // 持久化读取授权；失败时忽略
            runCatching { context.contentResolver.takePersistableUriPermission(picked, Intent.FLAG_GRANT_READ_URI_PERMISSION) }
            avatarUriString = picked.toString()
        }
    }

    // The effect re-runs only when the error value changes. showSnackbar suspends until the
    // snackbar is dismissed, so the error is cleared only after the user has seen it.
    LaunchedEffect(uiState.error) {
        uiState.error?.let { snackbarHostState.showSnackbar(it); model.clearError() }
    }

    Scaffold(
        topBar = { TopAppBar(title = { Text("创建群") }, navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.Filled.ArrowBack, null) } }) },
        snackbarHost = { SnackbarHost(snackbarHostState) },
    ) { padding ->
        Column(modifier = Modifier.fillMaxSize().padding(padding).padding(20.dp)) {
            OutlinedTextField(
                value = title,
                onValueChange = { title = it },
                label = { Text("群名称") },
                singleLine = true,
                enabled = uiState.createdGroupId == null,
                modifier = Modifier.fillMaxWidth(),
            )

            // 可选：群头像
            Row(Modifier.fillMaxWidth().padding(vertical = 14.dp), verticalAlignment = Alignment.CenterVertically) {
                // The letter avatar is drawn first and the picked image is drawn on top of it. If
                // the image fails to load, the letter stays visible.
                Box {
                    Avatar("群", 64.dp)
                    if (uri != null) {
                        AsyncImage(
                            model = uri, contentDescription = "群头像预览",
                            modifier = Modifier.size(64.dp).clip(CircleShape),
                            contentScale = ContentScale.Crop,
                        )
                    }
                }
                Column(Modifier.padding(start = 14.dp)) {
                    TextButton(
                        enabled = uiState.createdGroupId == null && !uiState.busy,
                        onClick = { avatarPicker.launch(arrayOf("image/jpeg", "image/png", "image/webp")) },
                    ) { Text(if (uri == null) "选择群头像（可选）" else "更换群头像") }
                    Text("JPEG / PNG / WebP，最大 2 MB", style = MaterialTheme.typography.bodySmall)
                }
            }

            Text("选择联系人（也可稍后再邀请）", modifier = Modifier.padding(vertical = 16.dp), fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall)
            LazyColumn(Modifier.weight(1f)) {
                // Keys must be unique user ids. A repeated id makes LazyColumn throw.
                items(uiState.contacts, key = { it.user.id }) { c ->
                    ListItem(
                        headlineContent = { Text(c.user.display_name ?: c.user.username) },
                        leadingContent = { Avatar(c.user.display_name ?: c.user.username) },
                        trailingContent = { Checkbox(checked = c.user.id in selected, onCheckedChange = { if (it) selected = selected + c.user.id else selected = selected - c.user.id }) },
                        modifier = Modifier.clickable { if (c.user.id in selected) selected = selected - c.user.id else selected = selected + c.user.id },
                    )
                }
            }

            if (uiState.createdGroupId == null) {
                // Disabling the button while busy prevents a second create request. A null uri
                // creates the group without an avatar.
                Button(
                    onClick = { model.createGroup(title, selected.toList(), uri, openChat) },
                    enabled = title.isNotBlank() && !uiState.busy,
                    modifier = Modifier.fillMaxWidth(),
                ) { Text(if (selected.isEmpty()) "创建群（空群）" else "创建群并邀请 ${selected.size} 人") }
            } else {
                // 创建完成：显示“进入群聊”与“邀请码”
                Card(colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.secondaryContainer), modifier = Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(14.dp)) {
                        val inv = uiState.groupInvite
                        // The group exists even when the avatar upload fails, so this still counts
                        // as success.
                        if (uiState.avatarUploadFailed) {
                            Text("群已创建，头像上传失败。可进入群资料页稍后重传。", color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                        } else {
                            Text("群已创建。可把服务器分发的邀请码复制给其他成员。", style = MaterialTheme.typography.bodySmall)
                        }
                        if (inv != null) {
                            // A null max_uses or expires_at is shown as unlimited.
                            Text("邀请码：${inv.code}\n上限：${inv.max_uses ?: "不限"}　过期：${inv.expires_at ?: "不限"}", modifier = Modifier.padding(vertical = 6.dp))
                        }
                        // This branch renders only while createdGroupId is non-null. The id is
                        // read again when the button is clicked.
                        FilledTonalButton(onClick = { openChat(uiState.createdGroupId!!) }, modifier = Modifier.fillMaxWidth()) { Text("进入群聊") }
                    }
                }
            }
        }
    }
}
