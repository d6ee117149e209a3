package com.telvania.chat.ui.contacts

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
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
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.telvania.chat.data.api.PublicUser
import com.telvania.chat.ui.Avatar
import com.telvania.chat.ui.main.MainUiState
import com.telvania.chat.ui.main.MainViewModel

/**
 * Finds a user by user id or full username and sends them a friend request. A result who is
 * already a contact opens the direct chat instead, through [onAddFriendSuccess] with its id. A
 * non-blank [initialQuery] (a scanned code) is searched at once.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ContactSearchScreen(
    initialQuery: String,
    onBack: () -> Unit,
    onAddFriendSuccess: (String) -> Unit,
    viewModel: MainViewModel = hiltViewModel(),
) {
    val state by viewModel.state.collectAsStateWithLifecycle()
    var query by rememberSaveable { mutableStateOf(initialQuery) }
    val snackbar = remember { SnackbarHostState() }
    LaunchedEffect(initialQuery) {
        if (initialQuery.isNotBlank()) viewModel.search(initialQuery)
    }
    val error = state.error
    LaunchedEffect(error) {
        if (error != null) {
            snackbar.showSnackbar(error)
            viewModel.clearError()
        }
    }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("添加好友") },
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回") } },
            )
        },
        snackbarHost = { SnackbarHost(snackbar) },
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            OutlinedTextField(
                value = query,
                onValueChange = { query = it },
                label = { Text("用户 ID 或用户名") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(onSearch = { viewModel.search(query) }),
                trailingIcon = {
                    IconButton(onClick = { viewModel.search(query) }, enabled = !state.busy) { Icon(Icons.Default.Search, "搜索") }
                },
                modifier = Modifier.fillMaxWidth().padding(16.dp),
            )
            if (state.searched && state.searchResults.isEmpty()) {
                Text(
                    "未找到该用户，请检查用户 ID 或用户名",
                    Modifier.padding(horizontal = 24.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            LazyColumn(Modifier.fillMaxSize()) {
                items(state.searchResults, key = { it.id }) { user ->
                    SearchResultRow(user, state, viewModel, onAddFriendSuccess)
                }
            }
        }
    }
}

@Composable
private fun SearchResultRow(user: PublicUser, state: MainUiState, viewModel: MainViewModel, openChat: (String) -> Unit) {
    val name = user.displayName.ifBlank { user.username }
    Row(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
        Avatar(name, 48.dp, user.avatarUrl)
        Column(Modifier.weight(1f).padding(horizontal = 14.dp)) {
            Text(name, fontWeight = FontWeight.Medium, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text("用户 ID：${user.displayUserId}", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        }
        when {
            state.contacts.any { it.user.id == user.id } ->
                TextButton(onClick = { viewModel.createDirect(user.id, openChat) }, enabled = !state.busy) { Text("发消息") }
            state.outgoingFriendRequests.any { it.receiver.id == user.id && it.status == "PENDING" } ->
                Text("等待验证", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium)
            else -> Button(onClick = { viewModel.sendFriendRequest(user.id) }, enabled = !state.busy) { Text("添加") }
        }
    }
}
