/*
 * Guards one media acquisition: acquiring twice throws, and release runs its cleanup block only
 * while acquired.
 */
package com.telvania.chat.meeting

class MediaReleaseGuard {
    var isAcquired: Boolean = false
        private set

    fun acquire() {
        check(!isAcquired) { "媒体资源尚未释放" }
        isAcquired = true
    }

    fun release(block: () -> Unit) {
        if (!isAcquired) return
        // Cleared before the block runs, so a throwing block still leaves the guard released.
        isAcquired = false
        block()
    }
}
