/*
 * Runs a suspending block and stores any thrown error's userMessage() in _error instead of letting
 * it propagate.
 */
package com.telvania.chat.ui.chat

import com.telvania.chat.util.userMessage

private suspend inline fun ChatViewModel.runSafely(block: suspend () -> Unit) {
    try {
        block()
    } catch (error: Throwable) {
        _error.value = error.userMessage()
    }
}
