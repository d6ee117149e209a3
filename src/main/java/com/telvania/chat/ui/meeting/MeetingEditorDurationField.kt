/*
 * Composable lazy-list item showing a single-line text field for the meeting duration in minutes,
 * kept as a string in a shared MutableState. Each edit writes to that state, which recomposes this
 * field and any other reader.
 */
package com.telvania.chat.ui.meeting

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType

internal class MeetingEditorDurationField(
    private val durationState: MutableState<String>
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        with(scope) {
            // Every edit has its non-digit characters removed, so typing "1a5" stores "15" and
            // pasting "-30" stores "30". An empty string can still be stored, and the number
            // keyboard type only changes the keyboard shown.
            OutlinedTextField(
                value = durationState.value,
                onValueChange = { value ->
                    durationState.value = value.filter { it.isDigit() }
                },
                label = { Text(OmaAppStrings.MEETING_DURATION_MINUTES) },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }
}
