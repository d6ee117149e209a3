package com.telvania.chat.ui.main

/**
 * Adapts createDirect, passing open through unchanged as its callback.
 */
class CreateDirectFunction(private val viewModel: MainViewModel) : (String, (String) -> Unit) -> Unit {

    override fun invoke(friendId: String, open: (String) -> Unit) {
        viewModel.createDirect(friendId, open)
    }
}
