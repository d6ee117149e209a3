/*
 * Shows at most one pending message in the snackbar, then asks the view model to clear its
 * messages.
 */
package com.telvania.chat.ui.groups

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.State

/** 监听 error/notice，弹 Snackbar 后清掉。 */
suspend fun groupDetailSnackbarEffect(
    state: State<GroupState>,
    snackbar: SnackbarHostState,
    viewModel: GroupDetailViewModel
) {
    // An error takes precedence over a notice, so when both are set only the error is displayed.
    val msg = groupState(state).error ?: groupState(state).notice
    if (msg != null) {
        snackbar.showSnackbar(msg)
        // This runs after showSnackbar resumes, which happens once the snackbar is dismissed or
        // times out, so the message is not cleared while it is still visible.
        viewModel.consumeMessages()
    }
}
