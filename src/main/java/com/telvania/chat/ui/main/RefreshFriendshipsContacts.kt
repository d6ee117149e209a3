/*
 * Fetches contacts from the repository, and attempt hands the outcome back as a Result.
 */
package com.telvania.chat.ui.main

import com.telvania.chat.data.api.Contact

internal suspend fun MainViewModel.refreshFriendshipsContacts(): Result<List<Contact>> =
    attempt { repository.contacts() }
