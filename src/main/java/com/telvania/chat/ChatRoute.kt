package com.telvania.chat

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.telvania.chat.data.api.ClientConfig
import com.telvania.chat.ui.chat.ChatScreen

/** Destination body for a chat; the chat id comes from the `id` argument. */
class ChatRoute(private val nav: NavHostController, private val clientConfig: State<ClientConfig>) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // A missing `id` argument becomes an empty chat id, never null.
        val chatId = entry.arguments?.getString("id") ?: ""
        // Reading clientConfig.value during composition recomposes this screen whenever the config
        // state changes.
        ChatScreen(
                chatId = chatId,
                onBack = { nav.popBackStack() },
                // Open group info, passing whether to start with an invite.
                onNavigateToGroupInfo = { id, invite ->
                    nav.navigate("group/$id?invite=$invite")
                },
                // Open the call screen without stacking duplicates.
                onNavigateToCall = { nav.navigate("call") { launchSingleTop = true } },
                clientConfig = clientConfig.value,
        )
    }
}
