/*
 * Adapts AppUpdateManager.downloadUpdate into a no-argument function value usable as a callback.
 */
package com.telvania.chat

import com.telvania.chat.update.AppUpdateManager

class DownloadUpdate(private val receiver: AppUpdateManager) : () -> Unit {
    override fun invoke() {
        receiver.downloadUpdate()
    }
}
