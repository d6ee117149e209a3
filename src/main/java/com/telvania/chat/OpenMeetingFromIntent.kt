package com.telvania.chat

import androidx.compose.runtime.State
import androidx.navigation.NavHostController
import com.telvania.chat.data.api.User
import com.telvania.chat.meeting.ActiveMeetingState

/** Opens the meeting room when the launch intent asks for it and a meeting is
 *  still active; the extra is consumed either way. */
internal fun openMeetingFromIntent(
    activity: MainActivity,
    nav: NavHostController,
    user: State<User?>,
    meetingState: State<ActiveMeetingState>,
) {
    val openMeeting = activity.intent.getBooleanExtra("activeMeeting", false)
    if (user.value != null && openMeeting) {
        if (meetingState.value.active) {
            nav.navigate("meetingRoom") { launchSingleTop = true }
        }
        // Consumed even when no meeting is active, so an old request can't open the room later
        // once a meeting starts.
        activity.intent.removeExtra("activeMeeting")
    }
}
