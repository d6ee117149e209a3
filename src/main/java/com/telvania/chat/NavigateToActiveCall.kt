package com.telvania.chat

import androidx.compose.runtime.State
import androidx.navigation.NavHostController
import com.telvania.chat.call.CallPhase
import com.telvania.chat.call.LocalCallState
import com.telvania.chat.data.api.User

/** Brings up the call screen while a call is dialing, ringing, connecting or
 *  connected, unless the call screen is already showing. Only once signed in. */
internal fun navigateToActiveCall(
    nav: NavHostController,
    callState: State<LocalCallState>,
    user: State<User?>,
) {
    val phase = callState.value.phase
    val callNavigated =
        phase == CallPhase.DIALING ||
                phase == CallPhase.INCOMING ||
                phase == CallPhase.CONNECTING ||
                phase == CallPhase.CONNECTED
    if (user.value != null && callNavigated) {
        // Checking the current route stops repeated runs during one call from pushing the call
        // screen again; launchSingleTop also guards against a duplicate entry.
        val onCallScreen = nav.currentBackStackEntry?.destination?.route == "call"
        if (!onCallScreen) {
            nav.navigate("call") { launchSingleTop = true }
        }
    }
}
