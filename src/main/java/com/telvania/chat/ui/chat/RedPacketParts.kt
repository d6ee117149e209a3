package com.telvania.chat.ui.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.telvania.chat.data.api.PublicUser
import com.telvania.chat.data.api.User
import com.telvania.chat.ui.wallet.WalletAmounts

private val RedPacketCover = Color(0xFFD9483B)
private val RedPacketGold = Color(0xFFF6D39A)

/**
 * The chat screen's red packet dialogs: the composer's send dialog while [createOpen], the details
 * of the packet opened from a bubble (sent by [sender]), and the view model's messages as
 * snackbars (a send's error stays in its dialog while that is open).
 */
@Composable
internal fun RedPacketDialogs(
    viewModel: RedPacketViewModel,
    createOpen: MutableState<Boolean>,
    sender: MutableState<PublicUser?>,
    me: User?,
    snackbar: SnackbarHostState,
) {
    val state by viewModel.state.collectAsStateWithLifecycle()
    LaunchedEffect(state.error, state.notice, createOpen.value) {
        val message = state.notice ?: state.error?.takeUnless { createOpen.value } ?: return@LaunchedEffect
        snackbar.showSnackbar(message)
        viewModel.consumeMessages()
    }
    if (createOpen.value) RedPacketCreateDialog(viewModel, state, me, createOpen)
    state.details?.let { details ->
        val from = sender.value ?: PublicUser()
        val dismiss = { if (!state.claiming) viewModel.dismissDetails() }
        Dialog(onDismissRequest = dismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
            RedPacketDetailsDialogBox(
                onDismiss = dismiss,
                state = state,
                senderName = from.displayName.ifBlank { from.username },
                sender = from,
                details = details,
                onClaim = viewModel::claim,
                visibleClaims = RedPacketRules.visibleClaims(details, me?.id),
                coverColor = RedPacketCover,
                goldColor = RedPacketGold,
            )
        }
    }
}

/**
 * Sending a red packet: one directed share in a direct chat; a lucky or equal split of a total
 * over a count in a group. Amounts are typed in yuan; the account password confirms it.
 */
@Composable
private fun RedPacketCreateDialog(viewModel: RedPacketViewModel, state: RedPacketUiState, me: User?, createOpen: MutableState<Boolean>) {
    val conversationType = state.conversationType.orEmpty()
    val type = remember(conversationType) { mutableStateOf(if (conversationType == "DIRECT") "DIRECT" else "LUCKY") }
    val amount = remember { mutableStateOf("") }
    val count = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val displayAmount = remember { mutableStateOf("") }
    val customDisplay = me?.redPacketCustomDisplayAmountEnabled == true
    val close = {
        createOpen.value = false
        viewModel.consumeMessages()
    }
    AlertDialog(
        onDismissRequest = { if (!state.creating) close() },
        title = { Text("发红包") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                if (conversationType != "DIRECT") {
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        FilterChip(selected = type.value == "LUCKY", onClick = { type.value = "LUCKY" }, label = { Text("拼手气红包") })
                        FilterChip(selected = type.value == "NORMAL", onClick = { type.value = "NORMAL" }, label = { Text("普通红包") })
                    }
                }
                YuanField(amount, if (conversationType == "DIRECT") "金额（元）" else "总金额（元）")
                if (conversationType != "DIRECT") {
                    OutlinedTextField(
                        value = count.value,
                        onValueChange = { value -> if (value.all(Char::isDigit)) count.value = value },
                        label = { Text("红包个数") },
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
                if (customDisplay) YuanField(displayAmount, "展示金额（元，可不填）")
                OutlinedTextField(
                    value = password.value,
                    onValueChange = { password.value = it },
                    label = { Text("账号密码") },
                    singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                    modifier = Modifier.fillMaxWidth(),
                )
                state.error?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
            }
        },
        confirmButton = {
            RedPacketSendButton(
                onSend = { sendType, sendAmount, sendCount, sendPassword, sendDisplayAmount ->
                    viewModel.create(sendType, sendAmount, sendCount, sendPassword, sendDisplayAmount, customDisplay) { createOpen.value = false }
                },
                typeDelegate = type,
                amountDelegate = amount,
                conversationType = conversationType,
                countDelegate = count,
                displayAmountDelegate = displayAmount,
                creating = state.creating,
                passwordDelegate = password,
            )()
        },
        dismissButton = { RedPacketCancelButton(close, state.creating)() },
    )
}

/** A field of yuan that takes only what can become an amount of at most two decimals. */
@Composable
private fun YuanField(value: MutableState<String>, label: String) {
    OutlinedTextField(
        value = value.value,
        onValueChange = { if (WalletAmounts.isYuanInput(it)) value.value = it },
        label = { Text(label) },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
        modifier = Modifier.fillMaxWidth(),
    )
}

/** The send button's label, a small spinner while the packet is being created. */
@Composable
internal fun rememberRedPacketComposerSendContent(creating: Boolean): @Composable RowScope.() -> Unit =
    remember(creating) {
        val content: @Composable RowScope.() -> Unit = {
            if (creating) CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp) else Text("发送")
        }
        content
    }

@Composable
internal fun RedPacketCloseIconContent(goldColor: Color) {
    Icon(Icons.Default.Close, contentDescription = "关闭", tint = goldColor)
}

/** The round claim button's face: 開, or a spinner while the claim is in flight. */
@Composable
internal fun RedPacketClaimButtonContent(state: RedPacketUiState, contentColor: Color) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        if (state.claiming) {
            CircularProgressIndicator(Modifier.size(28.dp), color = contentColor, strokeWidth = 2.dp)
        } else {
            Text("開", fontSize = 32.sp, fontWeight = FontWeight.Bold, color = contentColor)
        }
    }
}

@Composable
internal fun RedPacketClaimsTitle() {
    Text(
        "领取记录",
        modifier = Modifier.padding(start = 20.dp, end = 20.dp, top = 16.dp, bottom = 4.dp),
        color = Color(0xFF8A8179),
        style = MaterialTheme.typography.labelLarge,
    )
}

@Composable
internal fun RedPacketClaimsEmpty() {
    Text(
        "暂无你的领取记录",
        modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 12.dp),
        color = Color(0xFF8A8179),
        style = MaterialTheme.typography.bodyMedium,
    )
}

@Composable
internal fun RedPacketClaimsFooter() {
    Spacer(Modifier.height(20.dp))
}
