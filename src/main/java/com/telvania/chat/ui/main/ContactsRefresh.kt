/*
 * Runs a fresh contacts fetch through the view model's attempt helper and returns what that helper
 * gives back as a Result.
 */
package com.telvania.chat.ui.main

import com.telvania.chat.data.api.Contact

import kotlin.Result

import kotlinx.coroutines.CoroutineScope

private class ContactsRefresh(private val viewModel: MainViewModel) {
    suspend operator fun invoke(scope: CoroutineScope): Result<List<Contact>> = viewModel.attempt { ContactsFetcher(viewModel).invoke() }
}
