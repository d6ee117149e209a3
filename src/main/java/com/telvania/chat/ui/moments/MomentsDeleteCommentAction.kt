/*
 * Bound to one moment, forwards each comment id it receives, paired with the moment's id, to
 * deleteComment.
 */
package com.telvania.chat.ui.moments

import com.telvania.chat.data.api.Moment

internal class MomentsDeleteCommentAction(private val viewModel: MomentsViewModel,
    private val moment: Moment) : (String) -> Unit {
    override fun invoke(commentId: String) {
        viewModel.deleteComment(moment.id, commentId)
    }
}
