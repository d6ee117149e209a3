// Stand-in of the chat backend, which can't be had here: the user search that contact search
// calls before a friend request.
package com.telvania.chat.stub.server

import com.telvania.chat.data.api.ItemsResponse

fun Router.userRoutes() {
    // Users whose username holds the query (ignoring case), or whose phone or public id is the
    // query; the caller is left out.
    get("/api/v1/users/search") { exchange ->
        val q = exchange.query("q")?.trim()?.takeIf(String::isNotEmpty) ?: throw badRequest("q is required")
        val me = exchange.session.userId
        ItemsResponse(
            exchange.backend.users.values
                .filter { it.user.id != me }
                .filter { it.user.username.contains(q, ignoreCase = true) || it.user.phone == q || it.user.publicId == q }
                .take(20)
                .map { it.publicUser },
        )
    }
}
