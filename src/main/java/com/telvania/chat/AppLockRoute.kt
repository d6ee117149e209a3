/*
 * Wraps the app lock settings screen as a navigation destination, giving it the activity's lock
 * manager and the activity itself; going back pops the back stack.
 */
package com.telvania.chat

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.telvania.chat.ui.settings.AppLockScreen

/** Destination body for the app lock settings screen. */
class AppLockRoute(private val mainActivity: MainActivity, private val nav: NavHostController) {
    /**
     * The scope and entry parameters are not used, since this screen takes no route arguments.
     */
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        AppLockScreen(
                appLockManager = mainActivity.appLockManager,
                activity = mainActivity,
                onBack = { nav.popBackStack() },
        )
    }
}
