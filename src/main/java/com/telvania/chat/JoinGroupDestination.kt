/*
 * Hosts the join-group screen; back pops one entry, and a joined group opens chat/<id> after
 * popping down to the main route, so back returns to main.
 */
package com.telvania.chat

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.telvania.chat.ui.groups.JoinGroupScreen

internal class JoinGroupDestination(
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        JoinGroupScreen(
            onNavigateBack = { nav.popBackStack() },
            onGroupJoined = { id -> nav.navigate("chat/$id") { popUpTo("main/{userId}") } },
        )
    }
}
