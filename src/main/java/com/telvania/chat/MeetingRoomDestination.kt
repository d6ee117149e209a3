/*
 * Shows the meeting room screen for its route, with a back action that pops the navigation stack.
 */
package com.telvania.chat

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.telvania.chat.ui.meeting.MeetingRoomScreen

internal class MeetingRoomDestination(private val nav: NavHostController) {
    @Composable
    fun Content(animatedVisibilityScope: AnimatedContentScope, it: NavBackStackEntry) {
        // Remembering with nav as the key keeps the same lambda across recompositions until the
        // controller changes.
        MeetingRoomScreen(onBack = remember(nav) { { nav.popBackStack() } })
    }
}
