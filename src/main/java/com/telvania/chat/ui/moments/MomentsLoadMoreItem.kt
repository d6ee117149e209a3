/*
 * Renders the footer of the moments list. It asks the view model for another page whenever the UI
 * state's cursor changes. It shows a spinner while a page loads, or a button for loading more by
 * hand. Every read goes through stateDelegate.value, so the footer recomposes when the cursor or
 * loading flag changes.
 */
package com.telvania.chat.ui.moments

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun LazyItemScope.MomentsLoadMoreItem(
    viewModel: MomentsViewModel,
    stateDelegate: State<MomentsUiState>,
) {
    // The effect also fires once on first composition, even when the cursor is already null.
    val nextCursor = stateDelegate.value.nextCursor
    // Reaching the footer with a new cursor triggers the next page.
    LaunchedEffect(nextCursor) { momentsLoadMoreCoroutine(viewModel) }
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(12.dp),
        contentAlignment = Alignment.Center,
    ) {
        // While a page loads, the spinner replaces the button, so no second manual request can
        // start here.
        if (stateDelegate.value.loadingMore) {
            CircularProgressIndicator(modifier = Modifier.size(26.dp))
        } else {
            TextButton(onClick = MomentsLoadMoreAction(viewModel)) {
                MomentsLoadMoreLabel(stateDelegate)(this)
            }
        }
    }
}
