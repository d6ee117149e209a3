/*
 * Lazy-list item showing a single-line text field bound to the draft's title. Each edit writes a
 * new copy of the draft back to the shared MutableState.
 */
package com.telvania.chat.ui.meeting

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

internal class MeetingEditorTitleField(
    private val draftState: MutableState<MeetingDraft>
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        with(scope) {
            // Unlike the start-time and time-zone fields, the title is stored exactly as typed,
            // spaces included.
            OutlinedTextField(
                value = draftState.value.title,
                onValueChange = { draftState.value = draftState.value.copy(title = it) },
                label = { Text(OmaAppStrings.MEETING_TITLE) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }
}
