/*
 * Lays out one padded row with an error message and, when allowed, a retry button that calls
 * publish on the composer view model. The message takes all spare width through its weight, which
 * pushes the button to the row's end. Whether the button shows is read from the shared composer
 * state on each composition.
 */
package com.telvania.chat.ui.moments

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.telvania.chat.data.sync.MomentRules

internal class ErrorRowContent(
    private val error: String,
    private val viewModel: MomentComposerViewModel,
    private val state: State<MomentComposerState>,
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 14.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(error, modifier = Modifier.weight(1f), color = MaterialTheme.colorScheme.onErrorContainer)
            // Retry shows only while no publish is running and MomentRules.canPublish accepts the
            // current text and image count, so the button is hidden during publishing and cannot
            // be clicked then.
            if (!state.value.publishing && MomentRules.canPublish(state.value.text, state.value.images.size)) {
                TextButton(onClick = viewModel::publish) { Text("重试") }
            }
        }
    }
}
