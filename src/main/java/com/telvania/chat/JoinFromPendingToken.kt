/*
 * Consumes a pending join token once a user is signed in, first resetting an empty or auth-only
 * back stack to that user's main route.
 */
package com.telvania.chat

import androidx.compose.runtime.State
import androidx.navigation.NavHostController
import com.telvania.chat.data.api.User

internal fun MainActivity.joinFromPendingToken(nav: NavHostController, user: State<User?>) {
    val token = pendingJoinToken.value
    if (user.value == null || token.isNullOrBlank()) return
    if (nav.currentBackStackEntry == null || nav.currentDestination?.route == "auth") {
        val currentUser = user.value
        nav.navigate("main/${currentUser?.id}") {
            popUpTo(0) { inclusive = true }
        }
    }
    nav.navigate("join/$token") {
        launchSingleTop = true
    }
    // Clears both the token and the intent's data, so later calls and later reads of this intent
    // find nothing to join.
    pendingJoinToken.value = null
    intent.data = null
}
