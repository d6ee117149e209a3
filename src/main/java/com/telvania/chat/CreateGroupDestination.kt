/*
 * Hosts the group creation screen as a navigation destination; back pops one entry, and creating a
 * group opens chat/<id>.
 */
package com.telvania.chat

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.telvania.chat.ui.groups.CreateGroupScreen

internal class CreateGroupDestination(
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        // Popping up to the main route removes this screen from the stack, so back from the new
        // chat lands on main.
        CreateGroupScreen(
            onNavigateBack = { nav.popBackStack() },
            onGroupCreated = { id ->
                nav.navigate("chat/$id") { popUpTo("main/{userId}") }
            },
        )
    }
}
