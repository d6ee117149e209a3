/*
 * Builds a checked-change callback that adds the contact's user id to the shared selection when
 * checked and removes it otherwise; repeats are harmless.
 */
package com.telvania.chat.ui.groups

import androidx.compose.runtime.MutableState
import com.telvania.chat.data.api.Contact

internal fun contactCheckedChange(contact: Contact, selected: MutableState<Set<String>>): (Boolean) -> Unit =
  { isNowChecked ->
    val updated =
      if (isNowChecked) selected.value + contact.user.id else selected.value - contact.user.id
    selected.value = updated
  }
