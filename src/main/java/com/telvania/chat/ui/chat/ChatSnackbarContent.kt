/*
 * Hosts the chat screen's snackbars by wrapping the given SnackbarHostState in a SnackbarHost, so
 * a message appears here only when it is shown through that same state object.
 */
package com.telvania.chat.ui.chat

import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable

internal class ChatSnackbarContent(
    internal val snackbarHostState: SnackbarHostState,
) : (@Composable () -> Unit) {

    @Composable
    override fun invoke() {
        SnackbarHost(
            hostState = snackbarHostState
        )
    }
}
