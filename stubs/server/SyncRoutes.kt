// Stand-in of the chat backend, which can't be had here: the conversation list and the event log
// catch-up that the data layer's sync runs at start.
package com.telvania.chat.stub.server

import com.telvania.chat.data.api.ItemsResponse

fun Router.syncRoutes() {
    // Most recent activity first; the ones the caller deleted are left out.
    get("/api/v1/conversations") { exchange ->
        val userId = exchange.session.userId
        val items = exchange.backend.conversationsOf(userId)
            .map { exchange.backend.conversationFor(it, userId) }
            .filter { it.deletedAt == null }
            .sortedByDescending { it.lastMessage?.createdAt ?: it.createdAt }
        ItemsResponse(items)
    }

    get("/api/v1/events/sync") { exchange ->
        val limit = exchange.query("limit")?.let { it.toIntOrNull() ?: throw badRequest() } ?: 100
        exchange.backend.eventsAfter(exchange.session.userId, exchange.query("afterId"), limit.coerceIn(1, 500))
    }
}
