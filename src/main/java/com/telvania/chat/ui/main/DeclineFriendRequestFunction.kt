package com.telvania.chat.ui.main

/**
 * Adapts declineFriendRequest into a (String) -> Unit callback.
 */
class DeclineFriendRequestFunction(private val viewModel: MainViewModel) : (String) -> Unit {

    override fun invoke(p0: String) {
        viewModel.declineFriendRequest(p0)
    }
}
