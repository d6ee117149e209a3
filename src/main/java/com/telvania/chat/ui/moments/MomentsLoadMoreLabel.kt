/*
 * Load-more button label that reads the UI state on composition: retry text while error is
 * non-null, plain load text otherwise.
 */
package com.telvania.chat.ui.moments

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

internal class MomentsLoadMoreLabel(private val state: State<MomentsUiState>) {
    @Composable
    operator fun invoke(
        rowScope: RowScope
    ) {
        Text(
            if (state.value.error == null) "加载更多" else "重试加载"
        )
    }
}
