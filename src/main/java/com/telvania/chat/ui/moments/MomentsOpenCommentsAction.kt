/*
 * Click handler that opens a moment's comments by passing only its id to openComments.
 */
package com.telvania.chat.ui.moments

import com.telvania.chat.data.api.Moment

internal class MomentsOpenCommentsAction(private val viewModel: MomentsViewModel,
    private val moment: Moment) : () -> Unit {
    override fun invoke() {
        viewModel.openComments(moment.id)
    }
}
