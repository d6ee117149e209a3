/*
 * Wraps contact deletion on the view model as a callback taking a user id.
 */
package com.telvania.chat.ui.main

class DeleteContactFunction(private val viewModel: MainViewModel) : (String) -> Unit {

    override fun invoke(userId: String) {
        viewModel.deleteContact(userId)
    }
}
