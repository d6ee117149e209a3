// Stand-in of the chat backend, which can't be had here: the moments feed of the caller and their
// contacts, posting, likes, comments and deleting, as the moments tab and its composer call them.
package com.telvania.chat.stub.server

import com.telvania.chat.data.api.CreateMomentCommentRequest
import com.telvania.chat.data.api.CreateMomentRequest
import com.telvania.chat.data.api.CursorPage
import com.telvania.chat.data.api.Moment
import com.telvania.chat.data.api.MomentComment
import com.telvania.chat.data.api.OkResponse
import java.time.Instant
import java.util.UUID

fun Router.momentRoutes() {
    // Newest first; the cursor is the id of the last moment of the page before.
    get("/api/v1/moments") { exchange ->
        val backend = exchange.backend
        val me = exchange.session.userId
        val visible = backend.moments.values.filter { backend.canSee(me, it) }.sortedByDescending { it.createdAt }
        backend.page(visible, exchange.query("cursor"), exchange.limit(20)) { it.id }.let { page ->
            CursorPage(page.items.map { backend.momentView(it, me) }, page.nextCursor, page.hasMore)
        }
    }

    // Text, up to nine of the caller's own uploads, or both; the author's contacts are told.
    post("/api/v1/moments") { exchange ->
        val backend = exchange.backend
        val me = exchange.session.userId
        val request = exchange.body(CreateMomentRequest::class.java)
        val text: String? = request.text?.trim()?.takeIf(String::isNotEmpty)
        val ids: List<String> = request.attachmentIds.orEmpty().distinct()
        if (text == null && ids.isEmpty()) throw badRequest("Text or images are required")
        if ((text?.length ?: 0) > 2000 || ids.size > 9) throw badRequest("Too long or too many images")
        val images = ids.map { backend.attachments.owned(it, me).attachment }
        val moment = MomentRecord(UUID.randomUUID().toString(), me, text, images, Instant.now())
        backend.moments[moment.id] = moment
        backend.momentChanged(moment, "created")
        backend.momentView(moment, me)
    }

    get("/api/v1/moments/{id}") { exchange ->
        val me = exchange.session.userId
        exchange.backend.momentView(exchange.backend.visibleMoment(exchange.param("id"), me), me)
    }

    delete("/api/v1/moments/{id}") { exchange ->
        val backend = exchange.backend
        val me = exchange.session.userId
        val moment = backend.visibleMoment(exchange.param("id"), me)
        if (moment.authorId != me) throw forbidden()
        backend.moments.remove(moment.id)
        backend.momentChanged(moment, "deleted")
        OkResponse(ok = true)
    }

    put("/api/v1/moments/{id}/like") { exchange -> exchange.like(true) }

    delete("/api/v1/moments/{id}/like") { exchange -> exchange.like(false) }

    // Newest first; the cursor is the id of the last comment of the page before.
    get("/api/v1/moments/{id}/comments") { exchange ->
        val backend = exchange.backend
        val moment = backend.visibleMoment(exchange.param("id"), exchange.session.userId)
        backend.page(moment.comments.reversed(), exchange.query("cursor"), exchange.limit(50)) { it.id }.let { page ->
            CursorPage(page.items.map { backend.commentView(moment, it) }, page.nextCursor, page.hasMore)
        }
    }

    post("/api/v1/moments/{id}/comments") { exchange ->
        val backend = exchange.backend
        val moment = backend.visibleMoment(exchange.param("id"), exchange.session.userId)
        val text: String? = exchange.body(CreateMomentCommentRequest::class.java).text
        val trimmed = text?.trim()?.takeIf(String::isNotEmpty) ?: throw badRequest("Comment text is required")
        val comment = MomentCommentRecord(UUID.randomUUID().toString(), exchange.session.userId, trimmed, Instant.now())
        moment.comments += comment
        backend.momentChanged(moment, "updated")
        backend.commentView(moment, comment)
    }

    // The comment's author or the moment's author may delete it.
    delete("/api/v1/moments/{id}/comments/{commentId}") { exchange ->
        val backend = exchange.backend
        val me = exchange.session.userId
        val moment = backend.visibleMoment(exchange.param("id"), me)
        val comment = moment.comments.firstOrNull { it.id == exchange.param("commentId") } ?: throw notFound("Comment not found")
        if (comment.authorId != me && moment.authorId != me) throw forbidden()
        moment.comments.remove(comment)
        backend.momentChanged(moment, "updated")
        OkResponse(ok = true)
    }
}

private class PageOf<T>(val items: List<T>, val nextCursor: String?, val hasMore: Boolean)

/** The items after the one whose id is the cursor (from the start without one), at most limit. */
private fun <T> Backend.page(items: List<T>, cursor: String?, limit: Int, id: (T) -> String): PageOf<T> {
    val start = if (cursor.isNullOrEmpty()) 0 else items.indexOfFirst { id(it) == cursor }.takeIf { it >= 0 }?.plus(1)
        ?: throw badRequest("Invalid cursor")
    val page = items.drop(start).take(limit)
    val hasMore = start + page.size < items.size
    return PageOf(page, page.lastOrNull()?.takeIf { hasMore }?.let(id), hasMore)
}

private fun Exchange.limit(default: Int): Int =
    (query("limit")?.let { it.toIntOrNull() ?: throw badRequest() } ?: default).coerceIn(1, 100)

private fun Exchange.like(liked: Boolean): Moment {
    val me = session.userId
    val moment = backend.visibleMoment(param("id"), me)
    val changed = if (liked) moment.likes.add(me) else moment.likes.remove(me)
    if (changed) backend.momentChanged(moment, "updated")
    return backend.momentView(moment, me)
}

/** The author's own moments and their contacts' are visible. */
private fun Backend.canSee(userId: String, moment: MomentRecord): Boolean =
    moment.authorId == userId || areContacts(userId, moment.authorId)

private fun Backend.visibleMoment(id: String, userId: String): MomentRecord =
    moments[id]?.takeIf { canSee(userId, it) } ?: throw notFound("Moment not found")

/** The moment as the viewer sees it, with its three newest comments. */
private fun Backend.momentView(moment: MomentRecord, viewerId: String) = Moment(
    id = moment.id,
    author = users[moment.authorId]?.publicUser ?: throw notFound("User not found"),
    text = moment.text,
    images = moment.images,
    likeCount = moment.likes.size,
    commentCount = moment.comments.size,
    likedByMe = viewerId in moment.likes,
    comments = moment.comments.takeLast(3).reversed().map { commentView(moment, it) },
    createdAt = moment.createdAt.toString(),
)

private fun Backend.commentView(moment: MomentRecord, comment: MomentCommentRecord) = MomentComment(
    id = comment.id,
    momentId = moment.id,
    author = users[comment.authorId]?.publicUser ?: throw notFound("User not found"),
    text = comment.text,
    createdAt = comment.createdAt.toString(),
)

/** Tells everyone who sees the moment that it changed, as a moment.changed event. */
private fun Backend.momentChanged(moment: MomentRecord, action: String) {
    (contactsOf(moment.authorId).keys + moment.authorId).forEach {
        record(it, "moment.changed", mapOf("momentId" to moment.id, "action" to action))
    }
}
