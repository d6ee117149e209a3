/*
 * Pure list rules for the moments feed: pages and comments merge by id, preview comments track the
 * count, and image picks are capped at MAX_IMAGES. No function mutates its arguments.
 */
package com.telvania.chat.data.sync

import com.telvania.chat.data.api.Moment
import com.telvania.chat.data.api.MomentComment

object MomentRules {
    const val MAX_IMAGES = 9
    const val MAX_TEXT_LENGTH = 2000
    const val MAX_COMMENT_LENGTH = 500

    fun refresh(items: List<Moment>): List<Moment> = items.distinctBy { it.id }

    fun appendPage(current: List<Moment>, incoming: List<Moment>): List<Moment> {
        val seen = current.mapTo(linkedSetOf()) { it.id }
        // seen.add is true only for a new id, so items already in current and repeats within
        // incoming are both dropped.
        return current + incoming.filter { seen.add(it.id) }
    }

    fun replace(current: List<Moment>, updated: Moment): List<Moment> =
        current.map { if (it.id == updated.id) updated else it }

    fun remove(current: List<Moment>, momentId: String): List<Moment> =
        current.filterNot { it.id == momentId }

    fun appendComments(current: List<MomentComment>, incoming: List<MomentComment>): List<MomentComment> {
        val seen = current.mapTo(linkedSetOf()) { it.id }
        return current + incoming.filter { seen.add(it.id) }
    }

    fun prependComment(current: List<MomentComment>, comment: MomentComment): List<MomentComment> =
        listOf(comment) + current.filterNot { it.id == comment.id }

    fun withComment(moment: Moment, comment: MomentComment): Moment {
        if (moment.comments.any { it.id == comment.id }) return moment
        // Keep only the three newest comments as previews.
        val comments = (moment.comments + comment).sortedBy { it.createdAt }.takeLast(3)
        // The count rises even when the new comment is older than all kept previews and is cut.
        return moment.copy(commentCount = moment.commentCount + 1, comments = comments)
    }

    fun withoutComment(moment: Moment, commentId: String): Moment =
        moment.copy(
            commentCount = (moment.commentCount - 1).coerceAtLeast(0),
            comments = moment.comments.filterNot { it.id == commentId },
        )

    fun limitText(text: String): String = text.take(MAX_TEXT_LENGTH)

    fun canPublish(text: String, imageCount: Int): Boolean = text.isNotBlank() || imageCount > 0

    fun <T> selectImages(current: List<T>, incoming: List<T>, key: (T) -> String): ImageSelection<T> {
        val selected = current.distinctBy(key).toMutableList()
        val keys = selected.mapTo(linkedSetOf(), key)
        var dropped = 0
        incoming.forEach { item ->
            if (keys.add(key(item))) {
                // Only unseen keys count: with 8 selected and 3 new incoming, 1 is added and 2 are
                // dropped.
                if (selected.size < MAX_IMAGES) selected += item else dropped++
            }
        }
        return ImageSelection(selected, dropped)
    }

    fun <T> move(items: List<T>, from: Int, to: Int): List<T> {
        if (from !in items.indices || to !in items.indices || from == to) return items
        // The target index applies after removal: moving 0 to 2 in [a, b, c] gives [b, c, a].
        return items.toMutableList().apply { add(to, removeAt(from)) }
    }
}
