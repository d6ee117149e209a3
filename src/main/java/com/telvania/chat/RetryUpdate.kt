package com.telvania.chat

import com.telvania.chat.update.AppUpdateManager

/**
 * Exposes the retry call as a plain no-argument function for callers.
 */
class RetryUpdate(private val receiver: AppUpdateManager) : () -> Unit {
    override fun invoke() {
        receiver.retry()
    }
}
