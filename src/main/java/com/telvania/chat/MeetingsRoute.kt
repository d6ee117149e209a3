/*
 * Composable navigation route for the meetings list: going back pops the back stack, and opening a
 * room navigates to a room path.
 */
package com.telvania.chat

import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.telvania.chat.ui.meeting.MeetingsScreen

class MeetingsRoute(private val nav: NavHostController) {
    @Composable
    operator fun invoke(backStackEntry: NavBackStackEntry) {
        // The path joins both ids, so meeting 7 and occurrence 3 navigate to "meetingRoom/7/3".
        MeetingsScreen(
            onBack = { nav.popBackStack() },
            onOpenRoom = { meetingId, occurrenceId ->
                nav.navigate("meetingRoom/$meetingId/$occurrenceId")
            }
        )
    }
}
