/*
 * Loads the contact list by delegating to the view model's repository contacts call.
 */
package com.telvania.chat.ui.main

import com.telvania.chat.data.api.Contact

internal class ContactsFetcher(private val viewModel: MainViewModel) {
    suspend operator fun invoke(): List<Contact> = viewModel.repository.contacts()
}
