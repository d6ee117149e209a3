/*
 * Composable navigation route that shows the meeting room screen, and pops the navigation back
 * stack when that screen asks to go back.
 */
package com.telvania.chat

import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.telvania.chat.ui.meeting.MeetingRoomScreen

class MeetingRoomRoute(private val nav: NavHostController) {
    @Composable
    operator fun invoke(backStackEntry: NavBackStackEntry) {
        MeetingRoomScreen(
            onBack = { nav.popBackStack() }
        )
    }
}
