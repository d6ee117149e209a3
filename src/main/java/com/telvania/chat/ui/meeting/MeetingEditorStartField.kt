/*
 * Lazy-list item showing a single-line text field for the draft's localStartAt string. Each edit
 * replaces the draft in the shared MutableState with a copy holding the new text.
 */
package com.telvania.chat.ui.meeting

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

internal class MeetingEditorStartField(
    private val draftState: MutableState<MeetingDraft>
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        with(scope) {
            // Input is trimmed on every change, so typing a trailing space makes it vanish at once
            // and no leading or trailing whitespace reaches the draft.
            OutlinedTextField(
                value = draftState.value.localStartAt,
                onValueChange = { draftState.value = draftState.value.copy(localStartAt = it.trim()) },
                label = { Text(OmaAppStrings.MEETING_START_TIME) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }
}
