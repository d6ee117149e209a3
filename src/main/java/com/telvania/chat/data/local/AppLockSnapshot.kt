/*
 * Immutable view of app-lock PIN, biometric and stored credential state.
 */
package com.telvania.chat.data.local

data class AppLockSnapshot(
    val pinEnabled: Boolean,
    val biometricEnabled: Boolean,
    val credentials: AppLockCredentials?,
)
