package com.telvania.chat.ui.main

/**
 * Adapts MainViewModel.deleteContact into a (String) -> Unit callback.
 */
class DeleteContactFunction(private val viewModel: MainViewModel) : (String) -> Unit {

    override fun invoke(p0: String) {
        viewModel.deleteContact(p0)
    }
}
