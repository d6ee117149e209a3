/*
 * Collects a group title, an optional avatar image and a set of selected contact ids, then passes
 * them to MainViewModel.createGroup together with the onGroupCreated callback. Everything else on
 * screen follows the view model's state flow. A non-null error shows once as a snackbar, busy
 * disables the action buttons, and a non-null createdGroupId swaps the create button for a status
 * card from CreateGroupStatus.
 */
package com.telvania.chat.ui.groups

import android.content.Intent
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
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
import com.telvania.chat.data.api.Contact
import com.telvania.chat.ui.Avatar
import com.telvania.chat.ui.main.MainViewModel

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CreateGroupScreen(onNavigateBack: () -> Unit, onGroupCreated: (String) -> Unit, model: MainViewModel = hiltViewModel()) {
    var title by rememberSaveable { mutableStateOf("") }
    // Holds user ids as an immutable set that is replaced whole. The State object itself, not its
    // value, is handed to the list rows and the button label.
    val selected = remember { mutableStateOf(setOf<String>()) }
    var avatarUriString by rememberSaveable { mutableStateOf<String?>(null) }
    // Re-parsed on every recomposition, so the preview and createGroup always see the latest
    // picked string.
    val uri = avatarUriString?.let { Uri.parse(it) }
    // The State holder is kept alongside the delegated value so CreateGroupStatus can receive the
    // holder itself.
    val uiStateHolder = model.state.collectAsStateWithLifecycle()
    val uiState by uiStateHolder
    val snackbarHostState = remember { SnackbarHostState() }
    val context = LocalContext.current

    // OpenDocument yields null when the user cancels, which leaves any earlier choice in place.
    val avatarPicker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { picked ->
        if (picked != null) {
            // 持久化读取授权；失败时忽略
            runCatching { context.contentResolver.takePersistableUriPermission(picked, Intent.FLAG_GRANT_READ_URI_PERMISSION) }
            // Writing the string recomposes the screen, turning uri non-null and showing the
            // preview.
            avatarUriString = picked.toString()
        }
    }

    // The effect restarts only when the error value changes. showSnackbar suspends until the
    // snackbar is dismissed, and clearError then resets error to null, so a later identical
    // message fires again.
    LaunchedEffect(uiState.error) {
        uiState.error?.let { snackbarHostState.showSnackbar(it); model.clearError() }
    }

    Scaffold(
        topBar = { TopAppBar(title = { Text("创建群") }, navigationIcon = { CreateGroupBackButton(onNavigateBack) }) },
        snackbarHost = { SnackbarHost(snackbarHostState) },
    ) { padding ->
        Column(modifier = Modifier.fillMaxSize().padding(padding).padding(20.dp)) {
            // Locked once createdGroupId is set, so the title cannot drift from the group already
            // created.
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
                // Later children draw on top, so a picked image covers the placeholder avatar
                // inside the same 64 dp circle.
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
                    // Disabled while a request is busy or after creation. The MIME list matches
                    // the formats in the hint below.
                    TextButton(
                        enabled = uiState.createdGroupId == null && !uiState.busy,
                        onClick = { avatarPicker.launch(arrayOf("image/jpeg", "image/png", "image/webp")) },
                    ) { AvatarButtonLabel(uri) }
                    Text("JPEG / PNG / WebP，最大 2 MB", style = MaterialTheme.typography.bodySmall)
                }
            }

            Text("选择联系人（也可稍后再邀请）", modifier = Modifier.padding(vertical = 16.dp), fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall)
            // weight(1f) gives the list the leftover height, keeping the bottom button on screen.
            LazyColumn(Modifier.weight(1f)) {
                val contacts = uiState.contacts
                // Built from the current contacts and selection, then invoked with the item scope
                // as receiver and the row index.
                val row = MemberItemContent(contacts, selected)
                // The row is called as the member it is: a class does not stand in for a composable
                // function type at run time.
                items(
                    contacts.size,
                    key = ItemKeyAt({ (it as Contact).user.id }, contacts),
                    contentType = MemberContentType(NullItemKey, contacts),
                ) { index -> row(this, index) }
            }

            // Selects one of two modes: input before the group exists, or the status card after it
            // does.
            if (uiState.createdGroupId == null) {
                // The button needs a non-blank title and no request in flight. An empty selection
                // is allowed, and the set becomes a list here.
                Button(
                    onClick = { model.createGroup(title, selected.value.toList(), uri, onGroupCreated) },
                    enabled = title.isNotBlank() && !uiState.busy,
                    modifier = Modifier.fillMaxWidth(),
                ) { CreateGroupButtonLabel(selected) }
            } else {
                // 创建完成：头像上传中，或上传失败后重试或跳过
                Card(colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.secondaryContainer), modifier = Modifier.fillMaxWidth()) {
                    // Receives the holder so it reads the latest state, plus the same uri and
                    // callback used for creation.
                    CreateGroupStatus(uiStateHolder, uri, model, onGroupCreated)
                }
            }
        }
    }
}
