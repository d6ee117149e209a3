/*
 * Loads contact relations through the view model only while a contact is selected; a null
 * selection skips it.
 */
package com.telvania.chat.ui.chat

import androidx.compose.runtime.MutableState
import com.telvania.chat.data.api.PublicUser

internal fun loadContactRelationsIfSelected(viewModel: ChatViewModel, selectedContact: MutableState<PublicUser?>) {
    if (selectedContact.value != null) {
        viewModel.loadContactRelations()
    }
}
