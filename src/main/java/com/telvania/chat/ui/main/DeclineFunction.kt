/*
 * Wraps invitation decline on the view model as a String callback.
 */
package com.telvania.chat.ui.main

class DeclineFunction(private val viewModel: MainViewModel) : (String) -> Unit {

    override fun invoke(invitationId: String) {viewModel.decline(invitationId) }

}
