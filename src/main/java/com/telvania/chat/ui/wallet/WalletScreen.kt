/*
 * Renders the wallet screen and its bank-card and withdrawal dialogs from the state flow of
 * WalletViewModel, and sends user actions back to that view model. WalletScreen owns the dialog
 * visibility flags and the withdrawal inputs, and passes them down as plain values and callbacks,
 * so BankCardDialog and WithdrawalDialog hold no view-model reference. Error and notice strings
 * from the state are copied into a local alert and then consumed, so each one is shown once.
 * WithdrawalCard and LedgerCard format single server records, turning cent strings into yuan
 * through WalletAmounts and known status or type codes into display labels.
 */
package com.telvania.chat.ui.wallet

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.telvania.chat.data.api.WalletLedgerEntry
import com.telvania.chat.data.api.Withdrawal
import com.telvania.chat.ui.chat.TopBarNavigationIcon
import com.telvania.chat.ui.formatTime

/**
 * Top-level wallet screen; the view model comes from Hilt unless the caller passes one in.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun WalletScreen(
    onBack: () -> Unit,
    viewModel: WalletViewModel = hiltViewModel(),
) {
    // Collection stops while the lifecycle is below STARTED, so state is only read while the
    // screen is visible.
    val state by viewModel.state.collectAsStateWithLifecycle()
    // The alert text lives here, not in the view model, so it stays on screen after
    // consumeMessages clears the error and notice.
    val alertMessage = remember { mutableStateOf<String?>(null) }
    val bindDialog = remember { mutableStateOf(false) }
    val withdrawDialog = remember { mutableStateOf(false) }
    // The amount uses rememberSaveable and survives recreation such as rotation; the password uses
    // plain remember and is lost on recreation.
    val withdrawAmount = rememberSaveable { mutableStateOf("") }
    val withdrawPassword = remember { mutableStateOf("") }
    // Either operation in flight counts as busy for the body content.
    val busy = state.bindingCard || state.withdrawing

    // An error wins over a notice when both are set. After consumeMessages clears them, the key
    // change restarts this effect with a null message, so nothing is shown twice.
    LaunchedEffect(state.error, state.notice) {
        val message = state.error ?: state.notice
        if (message != null) {
            alertMessage.value = message
            viewModel.consumeMessages()
        }
    }
    // For a pending retry, the amount field is set to the pending sum. It is rewritten only when
    // the typed text parses to different cents, so an equal value the user already entered is left
    // as typed.
    LaunchedEffect(state.pendingAmountCents) {
        state.pendingAmountCents?.let { pending ->
            if (WalletAmounts.yuanToCents(withdrawAmount.value) != pending) {
                withdrawAmount.value = WalletAmounts.formatCents(pending)
            }
        }
    }

    // The top bar actions and the body read the same state snapshot as the dialogs below.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { WalletTitle() },
                navigationIcon = { TopBarNavigationIcon(onBack) },
                actions = { WalletTopBarActions(viewModel, state) },
            )
        },
    ) { padding ->
        WalletBody(
            padding = padding,
            state = state,
            busy = busy,
            bindDialog = bindDialog,
            withdrawDialog = withdrawDialog,
        )
    }

    // Replacing is chosen when the wallet already has a card. Dismissal is ignored while a bind is
    // in flight. The dialog closes only when the view model calls the trailing lambda passed to
    // bindBankCard.
    if (bindDialog.value) {
        BankCardDialog(
            replacing = state.wallet?.bankCard != null,
            busy = state.bindingCard,
            onDismiss = { if (!state.bindingCard) bindDialog.value = false },
            onSubmit = { holder, number, bank, branch, password ->
                viewModel.bindBankCard(holder, number, bank, branch, password) { bindDialog.value = false }
            },
        )
    }

    // The amount is changed only when WalletAmounts.isYuanInput accepts the new text, so any other
    // keystroke leaves the old value in place.
    if (withdrawDialog.value) {
        WithdrawalDialog(
            amount = withdrawAmount.value,
            password = withdrawPassword.value,
            pendingAmountCents = state.pendingAmountCents,
            busy = state.withdrawing,
            onAmountChange = { if (WalletAmounts.isYuanInput(it)) withdrawAmount.value = it },
            onPasswordChange = { withdrawPassword.value = it },
            onDismiss = {
                if (!state.withdrawing) {
                    // Cancelling clears the password but keeps the amount, so reopening the dialog
                    // shows the last amount.
                    withdrawDialog.value = false
                    withdrawPassword.value = ""
                }
            },
            onSubmit = {
                viewModel.withdraw(withdrawAmount.value, withdrawPassword.value) {
                    // This lambda is called by the view model's withdraw, and it resets both
                    // inputs and closes the dialog together.
                    withdrawAmount.value = ""
                    withdrawPassword.value = ""
                    withdrawDialog.value = false
                }
            },
        )
    }

    // The alert is rendered only while a message is held; either the confirm button or dismissing
    // the dialog clears it.
    alertMessage.value?.let { message ->
        AlertDialog(
            onDismissRequest = { alertMessage.value = null },
            confirmButton = {
                TextButton(onClick = { alertMessage.value = null }) { AlertConfirmLabel() }
            },
            title = { AlertTitle() },
            text = { Text(message) },
        )
    }
}

/**
 * Collects the card details and password, then passes them to onSubmit in the order holder,
 * number, bank, branch, password.
 */
@Composable
private fun BankCardDialog(
    replacing: Boolean,
    busy: Boolean,
    onDismiss: () -> Unit,
    onSubmit: (String, String, String, String, String) -> Unit,
) {
    // These fields use remember inside the dialog, so they start empty each time the dialog enters
    // composition again.
    val holder = remember { mutableStateOf("") }
    val cardNumber = remember { mutableStateOf("") }
    val bankName = remember { mutableStateOf("") }
    val branchName = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    // Confirm needs a non-blank holder, card number and bank name and a non-empty password. The
    // branch name is optional and can be submitted empty.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(if (replacing) "更换银行卡" else "绑定银行卡") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Explains that only a masked form of the card is shown once it is saved.
                Text(
                    "完整卡号仅用于本次提交，保存后只显示脱敏信息。",
                    style = MaterialTheme.typography.bodySmall,
                )
                OutlinedTextField(
                    value = holder.value,
                    onValueChange = { holder.value = it },
                    label = { HolderNameLabel() },
                    singleLine = true,
                    enabled = !busy,
                    modifier = Modifier.fillMaxWidth(),
                )
                // Only digits and whitespace are kept, so typing "6222 ab-01" leaves "6222 01".
                // Spaces pass through to onSubmit unchanged.
                OutlinedTextField(
                    value = cardNumber.value,
                    onValueChange = { input ->
                        cardNumber.value = input.filter { it.isDigit() || it.isWhitespace() }
                    },
                    label = { CardNumberLabel() },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    enabled = !busy,
                    modifier = Modifier.fillMaxWidth(),
                )
                OutlinedTextField(
                    value = bankName.value,
                    onValueChange = { bankName.value = it },
                    label = { BankNameLabel() },
                    singleLine = true,
                    enabled = !busy,
                    modifier = Modifier.fillMaxWidth(),
                )
                OutlinedTextField(
                    value = branchName.value,
                    onValueChange = { branchName.value = it },
                    label = { BranchNameLabel() },
                    singleLine = true,
                    enabled = !busy,
                    modifier = Modifier.fillMaxWidth(),
                )
                // The password is masked on screen and given to onSubmit as typed, without
                // trimming.
                OutlinedTextField(
                    value = password.value,
                    onValueChange = { password.value = it },
                    label = { PasswordLabel() },
                    singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                    enabled = !busy,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        },
        confirmButton = {
            TextButton(
                enabled = !busy && holder.value.isNotBlank() && cardNumber.value.isNotBlank() &&
                    bankName.value.isNotBlank() && password.value.isNotEmpty(),
                onClick = {
                    onSubmit(
                        holder.value,
                        cardNumber.value,
                        bankName.value,
                        branchName.value,
                        password.value,
                    )
                },
            ) { ConfirmBankCardLabel(busy) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, enabled = !busy) { BankCardCancelLabel() }
        },
    )
}

/**
 * A stateless dialog: amount and password come from the caller, and each edit goes back through
 * the callbacks.
 */
@Composable
private fun WithdrawalDialog(
    amount: String,
    password: String,
    pendingAmountCents: String?,
    busy: Boolean,
    onAmountChange: (String) -> Unit,
    onPasswordChange: (String) -> Unit,
    onDismiss: () -> Unit,
    onSubmit: () -> Unit,
) {
    // The parsed amount only decides whether confirm is enabled. It is null when the text does not
    // parse.
    val amountCents = WalletAmounts.yuanToCents(amount)
    // Confirm needs a non-empty password. It also needs either a pending retry amount or a parsed
    // amount other than "0", so an empty or unparsable amount keeps it disabled unless a retry is
    // pending.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { WithdrawalTitle() },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // With a pending retry the field is read-only, so the amount set by WalletScreen
                // cannot be edited.
                OutlinedTextField(
                    value = amount,
                    onValueChange = onAmountChange,
                    label = { AmountLabel() },
                    placeholder = { AmountPlaceholder() },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    supportingText = { AmountSupportingText() },
                    readOnly = pendingAmountCents != null,
                    enabled = !busy,
                    modifier = Modifier.fillMaxWidth(),
                )
                // Edits go through onPasswordChange; WalletScreen stores them without filtering.
                OutlinedTextField(
                    value = password,
                    onValueChange = onPasswordChange,
                    label = { PasswordLabel() },
                    singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                    enabled = !busy,
                    modifier = Modifier.fillMaxWidth(),
                )
                // Shows the fixed retry amount, formatted from cents, below the inputs.
                pendingAmountCents?.let {
                    Text(
                        "本次重试金额固定为 ¥ ${WalletAmounts.formatCents(it)}。",
                        color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        },
        confirmButton = {
            TextButton(
                enabled = !busy && password.isNotEmpty() &&
                    (pendingAmountCents != null || (amountCents != null && amountCents != "0")),
                onClick = onSubmit,
            ) { WithdrawalDialogConfirmLabel(busy)(this) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, enabled = !busy) { WithdrawalCancelLabel() }
        },
    )
}

/**
 * Shows one withdrawal record: amount, status, masked card and holder, times, and any payout or
 * rejection details.
 */
@Composable
internal fun WithdrawalCard(withdrawal: Withdrawal) {
    // The card fills the available width.
    Card(Modifier.fillMaxWidth()) {
        // Rows are spaced 6dp apart inside 16dp padding.
        Column(
            Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // The amount takes the remaining width, which pushes the status label to the right end
            // of the row.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "¥ ${WalletAmounts.formatCents(withdrawal.amountCents)}",
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold,
                )
                // Completed uses the primary color and rejected uses the error color. Pending and
                // any unknown status share onSurfaceVariant.
                val statusColor = when (withdrawal.status) {
                    "COMPLETED" -> MaterialTheme.colorScheme.primary
                    "REJECTED" -> MaterialTheme.colorScheme.error
                    else -> MaterialTheme.colorScheme.onSurfaceVariant
                }
                // The label comes from withdrawalStatusText, which falls back to the raw code.
                Text(
                    withdrawalStatusText(withdrawal.status),
                    color = statusColor,
                    fontWeight = FontWeight.SemiBold,
                )
            }
            // The bank name and masked card number share one line.
            Text("${withdrawal.bankName} · ${withdrawal.cardNumberMasked}")
            Text("持卡人：${withdrawal.holderNameMasked}", style = MaterialTheme.typography.bodySmall)
            // A null or blank branch name hides this line.
            withdrawal.branchName?.takeIf { it.isNotBlank() }?.let {
                Text("开户行：$it", style = MaterialTheme.typography.bodySmall)
            }
            Text(
                "申请时间：${formatTime(withdrawal.createdAt)}",
                style = MaterialTheme.typography.bodySmall,
            )
            // The processed time appears only once the server has set it.
            withdrawal.processedAt?.let {
                Text("处理时间：${formatTime(it)}", style = MaterialTheme.typography.bodySmall)
            }
            // Shown only when a payout reference is present.
            withdrawal.payoutReference?.let {
                Text("打款参考号：$it", style = MaterialTheme.typography.bodySmall)
            }
            // A null or blank rejection reason shows nothing; any other reason is shown in the
            // error color.
            withdrawal.rejectionReason?.takeIf { it.isNotBlank() }?.let {
                Text("驳回原因：$it", color = MaterialTheme.colorScheme.error)
            }
        }
    }
}

/**
 * Shows one ledger entry: type and time, the amount, the signed changes to the available and
 * frozen balances, and both balances after the change.
 */
@Composable
internal fun LedgerCard(entry: WalletLedgerEntry) {
    // Filled to the width of its container.
    Card(Modifier.fillMaxWidth()) {
        // Rows are spaced 5dp apart inside 16dp padding.
        Column(
            Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(5.dp),
        ) {
            // The type label takes the remaining width, leaving the timestamp at the right end of
            // the row.
            Row(verticalAlignment = Alignment.Top) {
                // The label comes from ledgerTypeText, which falls back to the raw code.
                Text(
                    ledgerTypeText(entry.type),
                    modifier = Modifier.weight(1f),
                    fontWeight = FontWeight.SemiBold,
                )
                // The creation time is shown in small type.
                Text(
                    formatTime(entry.createdAt),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // The amount is formatted without a sign; the direction shows in the delta line below.
            Text("金额：¥ ${WalletAmounts.formatCents(entry.amountCents)}")
            // The deltas go through formatSignedCents, so a freeze entry can show the available
            // and frozen parts moving in opposite directions.
            Text(
                "可用 ${WalletAmounts.formatSignedCents(entry.availableDeltaCents)} · 冻结 ${WalletAmounts.formatSignedCents(entry.frozenDeltaCents)}",
                style = MaterialTheme.typography.bodySmall,
            )
            // Shows both balances after the entry was applied.
            Text(
                "变动后可用 ¥ ${WalletAmounts.formatCents(entry.availableAfterCents)} · 冻结 ¥ ${WalletAmounts.formatCents(entry.frozenAfterCents)}",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            // A null or blank reason hides this line.
            entry.reason?.takeIf { it.isNotBlank() }?.let { Text("原因：$it") }
        }
    }
}

/**
 * Unknown status codes are returned unchanged, so a new server status still shows as its raw code.
 */
private fun withdrawalStatusText(status: String): String = when (status) {
    "PENDING" -> "处理中"
    "COMPLETED" -> "提现成功"
    "REJECTED" -> "已驳回"
    else -> status
}

/**
 * Maps the five known ledger types to labels. Any other type is shown as its raw code.
 */
private fun ledgerTypeText(type: String): String = when (type) {
    "WITHDRAWAL_FREEZE" -> "提现冻结"
    "WITHDRAWAL_RELEASE" -> "驳回退回"
    "WITHDRAWAL_COMPLETE" -> "提现完成"
    "ADMIN_CREDIT" -> "人工入账"
    "ADMIN_DEBIT" -> "人工扣款"
    else -> type
}
