package com.telvania.chat

import androidx.compose.runtime.State
import androidx.navigation.NavHostController
import com.telvania.chat.data.api.User

/** Opens the call screen when the launch intent's callId is the current call's id.
 *  The extra is consumed only when it matched. */
internal fun openCallFromIntent(
    activity: MainActivity,
    nav: NavHostController,
    user: State<User?>,
) {
    val incomingCallId = activity.intent.getStringExtra("callId")
    if (user.value != null && incomingCallId != null) {
        val call = activity.callManager.state.value.call
        // With no current call this never matches, so the extra stays on the intent and is checked
        // again on later runs.
        if (call?.id == incomingCallId) {
            nav.navigate("call") { launchSingleTop = true }
            activity.intent.removeExtra("callId")
        }
    }
}
