/*
 * Lazy-list item showing a single-line text field bound to the draft's timeZone string. Each edit
 * writes a new copy of the draft back to the shared MutableState.
 */
package com.telvania.chat.ui.meeting

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

internal class MeetingEditorTimeZoneField(
    private val draftState: MutableState<MeetingDraft>
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        with(scope) {
            // The value is trimmed on every change, so a pasted " UTC " is stored as "UTC".
            OutlinedTextField(
                value = draftState.value.timeZone,
                onValueChange = { draftState.value = draftState.value.copy(timeZone = it.trim()) },
                label = { Text("Time zone") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }
}
