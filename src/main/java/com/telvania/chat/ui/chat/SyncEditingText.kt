/*
 * Copies the edited message's text into the input only when the editing target changes, so typing
 * is not overwritten on every call.
 */
package com.telvania.chat.ui.chat

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

internal fun syncEditingText(composer: State<ComposerState>, previousEditingId: MutableState<String?>, text: MutableState<String>) {
    val editingId = composer.value.editing?.id
    if (editingId != previousEditingId.value) {
        // Leaving edit mode, where the id is null, clears the field.
        text.value = composer.value.editing?.text ?: ""
        previousEditingId.value = editingId
    }
}
