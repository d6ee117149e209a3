/*
 * Adapts the view model's friend-request acceptance into a plain String callback.
 */
package com.telvania.chat.ui.main

class AcceptFriendRequestFunction(private val viewModel: MainViewModel) : (String) -> Unit {

    override fun invoke(requestId: String) {
        viewModel.acceptFriendRequest(requestId)
    }
}
