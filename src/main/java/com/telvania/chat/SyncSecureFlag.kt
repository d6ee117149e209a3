/*
 * Applies the current app lock state to the window's secure flag.
 */
package com.telvania.chat

import androidx.compose.runtime.State
import com.telvania.chat.security.AppLockState

internal fun MainActivity.syncSecureFlag(lockState: State<AppLockState>) {
    updateSecureFlag(lockState.value)
}
