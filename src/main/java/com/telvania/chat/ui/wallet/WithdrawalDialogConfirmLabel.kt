/*
 * Supplies the withdrawal dialog's confirm button text, which switches to a submitting label while
 * busy.
 */
package com.telvania.chat.ui.wallet

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class WithdrawalDialogConfirmLabel(private val busy: Boolean) {
    @Composable
    operator fun invoke(scope: RowScope) { Text(if (busy) "正在提交…" else "确认提现") }
}
