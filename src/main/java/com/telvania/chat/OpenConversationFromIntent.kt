package com.telvania.chat

import androidx.compose.runtime.State
import androidx.navigation.NavHostController
import com.telvania.chat.data.api.User

/** Opens the chat named by the launch intent's conversationId extra once signed in. */
internal fun openConversationFromIntent(
    activity: MainActivity,
    nav: NavHostController,
    user: State<User?>,
) {
    val conversationId = activity.intent.getStringExtra("conversationId")
    if (user.value != null && !conversationId.isNullOrBlank()) {
        nav.navigate("chat/$conversationId")
        // The extra is removed after navigating, so later runs with the same intent don't open the
        // chat again.
        activity.intent.removeExtra("conversationId")
    }
}
