package com.telvania.chat

import androidx.compose.runtime.State
import com.telvania.chat.data.api.User

/** Drop a captured invite code once signed in. */
internal fun clearPendingReferral(activity: MainActivity, user: State<User?>) {
    // Runs only while a code is still held, so calls after clearing do nothing.
    if (user.value != null && activity.pendingReferralCode.value != null) {
        activity.pendingReferralCode.value = null
        activity.intent.data = null
    }
}
