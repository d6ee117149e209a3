/*
 * Click handler that hands its whole moment, not just the id, to toggleLike.
 */
package com.telvania.chat.ui.moments

import com.telvania.chat.data.api.Moment

internal class MomentsLikeAction(private val viewModel: MomentsViewModel,
    private val moment: Moment) : () -> Unit {
    override fun invoke() {
        viewModel.toggleLike(moment)
    }
}
