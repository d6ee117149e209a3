/*
 * After an auth change, refreshes client config for a signed-in user, then resets the stack to
 * auth or main. When a join is pending, it leaves navigation to joinFromPendingToken.
 */
package com.telvania.chat

import androidx.compose.runtime.State
import androidx.navigation.NavHostController
import com.telvania.chat.data.api.User

internal suspend fun MainActivity.navigateAfterAuth(nav: NavHostController, user: State<User?>) {
    val authenticatedUser = user.value
    // Read before the refresh suspends: joinFromPendingToken clears the token meanwhile.
    val joining = pendingJoinToken.value != null
    if (authenticatedUser != null) clientConfigManager.refresh()
    val route = when {
        authenticatedUser == null -> "auth"
        !joining -> "main/${authenticatedUser.id}"
        else -> null
    }
    if (route != null) {
        nav.navigate(route) { popUpTo(0) { inclusive = true } }
    }
}
