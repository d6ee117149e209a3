/*
 * Shows the privacy and security settings screen, wiring its back action to pop the stack and its
 * app-lock entry to the appLockSettings route.
 */
package com.telvania.chat

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.telvania.chat.ui.settings.PrivacySecurityScreen

internal class PrivacySecurityDestination(
    private val nav: NavHostController,
) {

    @Composable
    fun Content(animatedVisibilityScope: AnimatedContentScope, it: NavBackStackEntry) {
        // Single-top navigation avoids pushing a second appLockSettings entry when that route is
        // already on top.
        PrivacySecurityScreen(
            onBack = remember(nav) { { nav.popBackStack() } },
            onOpenAppLockSettings = remember(nav) {
                { nav.navigate("appLockSettings") { launchSingleTop = true } }
            },
        )
    }
}
