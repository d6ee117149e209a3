/*
 * Hosts contact search as a navigation destination, seeded from the route's query; adding a friend
 * opens that user's chat.
 */
package com.telvania.chat

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.telvania.chat.ui.contacts.ContactSearchScreen

/** Destination body for contact search; the initial query comes from the `query` argument. */
class ContactSearchRoute(private val nav: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // A missing argument bundle or query falls back to an empty string, so the search starts
        // blank.
        val query = entry.arguments?.getString("query") ?: ""
        ContactSearchScreen(
            initialQuery = query,
            onBack = { nav.popBackStack() },
            onAddFriendSuccess = { userId ->
                nav.navigate("chat/$userId") {
                    // Pops the entries above the main destination, keeping main itself, before
                    // pushing the chat, so back from the chat skips search.
                    popUpTo("main/{userId}")
                }
            },
        )
    }
}
