/*
 * Snapshot of the app lock settings. The defaults describe an app that is not yet loaded and is
 * locked.
 */
package com.telvania.chat.security

data class AppLockState(
    val isReady: Boolean = false,
    val pinEnabled: Boolean = false,
    val biometricEnabled: Boolean = false,
    val biometricUsable: Boolean = false,
    val isLocked: Boolean = true,
)
