/*
 * Shows the call screen as a navigation destination; closing it pops the back stack, returning to
 * whichever screen opened the call.
 */
package com.telvania.chat

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.telvania.chat.call.CallScreen

/** Destination body for the `call` route. */
class CallRoute(private val nav: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        CallScreen(onClose = { nav.popBackStack() })
    }
}
