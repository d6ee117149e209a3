/*
 * Exposes friend-request decline on the view model as a callback taking the request id.
 */
package com.telvania.chat.ui.main

class DeclineFriendRequestFunction(private val viewModel: MainViewModel) : (String) -> Unit {

    override fun invoke(requestId: String) {
        viewModel.declineFriendRequest(requestId)
    }
}
