/*
 * Shows a pending chat error in the snackbar and returns at once on null; showSnackbar suspends
 * until dismissal, so the error is cleared only afterward.
 */
package com.telvania.chat.ui.chat

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.State

internal suspend fun showChatError(
    error: State<String?>,
    snackbar: SnackbarHostState,
    viewModel: ChatViewModel,
) {
    val message = chatError(error) ?: return
    snackbar.showSnackbar(message)
    viewModel.clearError()
}
