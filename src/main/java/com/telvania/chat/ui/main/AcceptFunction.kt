/*
 * Wraps invitation acceptance on the view model as a String callback.
 */
package com.telvania.chat.ui.main

class AcceptFunction(private val viewModel: MainViewModel) : (String) -> Unit {

    override fun invoke(invitationId: String) {viewModel.accept(invitationId)}
}
