package com.telvania.chat.ui.main

/**
 * Adapts createDirect, passing p1 through unchanged as its callback.
 */
class CreateDirectFunction(private val viewModel: MainViewModel) : (String, (String) -> Unit) -> Unit {

    override fun invoke(friendId: String, p1: (String) -> Unit) {
        viewModel.createDirect(friendId, p1)
    }
}
