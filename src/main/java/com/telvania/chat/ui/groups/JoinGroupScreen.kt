/*
 * Renders a screen for joining a group, driven by the view model's state flow, which is collected
 * with lifecycle awareness. Until a group preview exists, it shows only a loading spinner or a
 * reload button. After that it shows the group's avatar, title and member count, plus a card whose
 * text and button depend on the join status string. Two effects act as one-shot events: an error
 * is shown in a snackbar and then cleared, and a set conversation id triggers navigation and is
 * then consumed. Buttons call refresh, apply or enterChat on the view model, whose new state
 * drives the next recomposition.
 */
package com.telvania.chat.ui.groups

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.telvania.chat.ui.Avatar
import com.telvania.chat.ui.formatTime

/**
 * The opt-in is required because the Material3 TopAppBar is marked experimental.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun JoinGroupScreen(
    onNavigateBack: () -> Unit,
    onGroupJoined: (String) -> Unit,
    viewModel: JoinGroupViewModel = hiltViewModel(),
) {
    val state by viewModel.state.collectAsStateWithLifecycle()
    // remember keeps one SnackbarHostState across recompositions, so the error effect and the
    // SnackbarHost use the same instance.
    val snackbarHostState = remember { SnackbarHostState() }

    // The effect restarts whenever the error value changes. showSnackbar suspends until the
    // snackbar is dismissed or times out, so clearError runs only after the message has been
    // shown.
    LaunchedEffect(state.error) {
        state.error?.let {
            snackbarHostState.showSnackbar(it)
            viewModel.clearError()
        }
    }
    // This effect runs when openConversationId changes. It navigates with that id and then calls
    // consumeOpenChat in the same coroutine.
    LaunchedEffect(state.openConversationId) {
        state.openConversationId?.let {
            onGroupJoined(it)
            viewModel.consumeOpenChat()
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("加入群聊") },
                navigationIcon = { IconButton(onClick = onNavigateBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回") } },
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            val preview = state.preview
            // With no preview, busy decides between the spinner and the reload button.
            // return@Column then skips the rest of the layout, so no card or status is drawn.
            if (preview == null) {
                if (state.busy) {
                    CircularProgressIndicator(Modifier.padding(top = 48.dp))
                } else {
                    TextButton(onClick = viewModel::refresh) { Text("重新加载") }
                }
                return@Column
            }

            Spacer(Modifier.height(24.dp))
            Avatar(name = preview.title, size = 88.dp, url = preview.avatarUrl)
            Text(
                text = preview.title,
                modifier = Modifier.padding(top = 18.dp),
                style = MaterialTheme.typography.headlineSmall,
                fontWeight = FontWeight.Bold,
            )
            Text(
                text = "${preview.memberCount} 位成员",
                modifier = Modifier.padding(top = 6.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )

            Card(Modifier.fillMaxWidth().padding(top = 28.dp)) {
                Column(
                    modifier = Modifier.fillMaxWidth().padding(18.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // Status is matched as a plain string. A null status or any value not listed
                    // falls into the else branch, which offers a normal join.
                    when (state.status) {
                        "JOINED", "APPROVED", "ALREADY_MEMBER" -> {
                            Text(
                                when (state.status) {
                                    "JOINED" -> "已成功加入群聊"
                                    "APPROVED" -> "申请已通过"
                                    else -> "你已是群成员"
                                }
                            )
                            Button(onClick = viewModel::enterChat, modifier = Modifier.padding(top = 14.dp)) {
                                Text("进入群聊")
                            }
                        }
                        "PENDING" -> {
                            Text("申请已提交，请等待群主或管理员审批")
                            // The submission time line appears only when a request object is
                            // present; a pending status alone shows just the waiting text.
                            state.request?.let { Text("申请时间 ${formatTime(it.createdAt)}", Modifier.padding(top = 8.dp)) }
                        }
                        "REJECTED" -> {
                            Text("本次申请已被拒绝，可重新申请", color = MaterialTheme.colorScheme.error)
                            // The button is disabled while busy, so another apply cannot start
                            // from here until busy clears.
                            Button(onClick = viewModel::apply, enabled = !state.busy, modifier = Modifier.padding(top = 14.dp)) { Text("重新申请") }
                        }
                        else -> {
                            Text("将根据群设置直接加入，或提交申请等待管理员审批")
                            Button(onClick = viewModel::apply, enabled = !state.busy, modifier = Modifier.padding(top = 14.dp)) {
                                Text(if (state.busy) "正在加入…" else "加入群聊")
                            }
                        }
                    }
                }
            }
            // This extra spinner under the card appears only when a status exists. With a null
            // status, the join button's own label already shows progress.
            if (state.busy && state.status != null) {
                CircularProgressIndicator(Modifier.size(24.dp).padding(top = 16.dp))
            }
        }
    }
}
