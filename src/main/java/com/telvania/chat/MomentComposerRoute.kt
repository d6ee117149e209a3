/*
 * Hosts the moment composer as a navigation destination and passes it the current client
 * configuration.
 */
package com.telvania.chat

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.telvania.chat.data.api.ClientConfig
import com.telvania.chat.ui.moments.MomentComposerScreen

/** Destination body for the moment composer; both back and posted return to the previous screen. */
class MomentComposerRoute(private val nav: NavHostController, private val clientConfig: State<ClientConfig>) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Reading clientConfig.value during composition subscribes this destination to the State,
        // so a new configuration recomposes the composer with it.
        MomentComposerScreen(
            onBack = { nav.popBackStack() },
            onPublished = { nav.popBackStack() },
            config = clientConfig.value,
        )
    }
}
