package com.telvania.chat.ui.main

/**
 * Adapts acceptFriendRequest into a (String) -> Unit callback.
 */
class AcceptFriendRequestFunction(private val viewModel: MainViewModel) : (String) -> Unit {

    override fun invoke(p0: String) {
        viewModel.acceptFriendRequest(p0)
    }
}
