/*
 * Builds a click action that flips the contact's selection, deciding from the checked value
 * captured when the action was built.
 */
package com.telvania.chat.ui.groups

import androidx.compose.runtime.MutableState
import com.telvania.chat.data.api.Contact

internal fun contactToggleAction(
  checked: Boolean,
  contact: Contact,
  selected: MutableState<Set<String>>,
): () -> Unit =
  { selected.value = if (checked) selected.value - contact.user.id else selected.value + contact.user.id }
