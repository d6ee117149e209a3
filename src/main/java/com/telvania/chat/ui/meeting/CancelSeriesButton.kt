/*
 * Renders the series-cancel button and then a gap, inside a lazy list item.
 */
package com.telvania.chat.ui.meeting

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Content of a lazy list item with the button that cancels the whole series.
internal class CancelSeriesButton(
    private val onCancelSeries: () -> Unit,
    private val state: MeetingDirectoryUiState
) {
    @Composable
    fun invoke(scope: LazyItemScope) {
        // Clicks go straight to onCancelSeries, and the button is disabled while state.busy is
        // true, so it cannot be pressed again during that time.
        OutlinedButton(
            onClick = onCancelSeries,
            enabled = !state.busy
        ) {
            Text("取消系列")
        }
        // The 32 dp spacer adds a gap below the button within the same item.
        Spacer(Modifier.height(32.dp))
    }
}
