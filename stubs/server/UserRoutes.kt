// Stand-in of the chat backend, which can't be had here: the user search that contact search
// calls before a friend request, and that blocking a user calls.
package com.telvania.chat.stub.server

import com.telvania.chat.data.api.ItemsResponse

fun Router.userRoutes() {
    // Active users whose id, public id or phone is the query, or whose username is the query or
    // display name holds it, where their privacy settings let them be found that way; the caller
    // is left out.
    get("/api/v1/users/search") { exchange ->
        val backend = exchange.backend
        val q = exchange.query("q")?.trim()?.takeIf(String::isNotEmpty) ?: throw badRequest("q is required")
        val me = exchange.session.userId
        ItemsResponse(
            backend.users.values.filter { record ->
                val user = record.user
                val privacy = backend.settings.privacyOf(user.id)
                user.id != me && user.status == "ACTIVE" && (
                    user.id == q || user.publicId == q || user.phone == q ||
                        (privacy.discoverByUsername && user.username.equals(q, ignoreCase = true)) ||
                        (privacy.discoverByDisplayName && user.displayName.contains(q, ignoreCase = true))
                    )
            }.take(20).map { it.publicUser },
        )
    }
}
