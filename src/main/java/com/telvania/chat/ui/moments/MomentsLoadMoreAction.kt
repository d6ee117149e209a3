/*
 * Adapts the view model's loadMore into a plain no-argument callback.
 */
package com.telvania.chat.ui.moments

internal class MomentsLoadMoreAction(private val viewModel: MomentsViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.loadMore()
    }
}
