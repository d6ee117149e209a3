/*
 * Pure transitions over AppLockState: each function builds the next state from the current one.
 * loaded and cleared force both biometric flags to false when no PIN is enabled.
 */
package com.telvania.chat.security

internal object AppLockStateMachine {
    /**
     * With a PIN, the app stays locked across a reload unless it was already ready and unlocked.
     * For example, a ready, unlocked state with lockImmediately false reloads as unlocked, while a
     * first load (isReady false) locks.
     */
    fun loaded(
        current: AppLockState,
        pinEnabled: Boolean,
        biometricEnabled: Boolean,
        biometricUsable: Boolean,
        lockImmediately: Boolean,
    ) = AppLockState(
        isReady = true,
        pinEnabled = pinEnabled,
        biometricEnabled = pinEnabled && biometricEnabled,
        biometricUsable = pinEnabled && biometricEnabled && biometricUsable,
        isLocked = pinEnabled && (
            lockImmediately || !current.isReady || current.isLocked
            ),
    )

    /**
     * A ready app with no PIN cannot be locked, so this call unlocks it instead and clears
     * biometricUsable.
     */
    fun lock(current: AppLockState) = if (!current.isReady) {
        current.copy(isLocked = true)
    } else if (current.pinEnabled) {
        current.copy(isLocked = true)
    } else {
        current.copy(isLocked = false, biometricUsable = false)
    }

    fun unlock(current: AppLockState): AppLockState = if (
        current.isReady && current.pinEnabled
    ) {
        current.copy(isLocked = false)
    } else {
        current
    }

    fun pinSaved(current: AppLockState, biometricEnabled: Boolean) = current.copy(
        isReady = true,
        pinEnabled = true,
        biometricEnabled = biometricEnabled,
        biometricUsable = biometricEnabled && current.biometricUsable,
        isLocked = false,
    )

    fun cleared() = AppLockState(isReady = true, isLocked = false)
}
