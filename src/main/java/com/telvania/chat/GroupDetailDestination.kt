/*
 * Hosts the group detail screen, reading the group id and invite flag from route arguments;
 * deleting the group pops back to the main route.
 */
package com.telvania.chat

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.telvania.chat.ui.groups.GroupDetailScreen

internal class GroupDetailDestination(
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        // A missing arguments bundle or id becomes an empty string.
        val groupId = backStackEntry.arguments?.getString("id").orEmpty()
        // Only the exact string "true" sets isNewGroup; a missing or different value gives false.
        val isNewGroup = backStackEntry.arguments?.getString("invite") == "true"
        GroupDetailScreen(
            groupId = groupId,
            onNavigateBack = { nav.popBackStack() },
            onGroupDeleted = {
                nav.popBackStack("main/{userId}", inclusive = false)
            },
            isNewGroup = isNewGroup,
        )
    }
}
