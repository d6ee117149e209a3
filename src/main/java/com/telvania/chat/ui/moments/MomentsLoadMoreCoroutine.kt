/*
 * Suspend wrapper that just calls loadMore, callable from coroutine code.
 */
package com.telvania.chat.ui.moments

internal suspend fun momentsLoadMoreCoroutine(viewModel: MomentsViewModel) {
    viewModel.loadMore()
}
