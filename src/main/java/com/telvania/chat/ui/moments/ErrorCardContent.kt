/*
 * Wraps an error row in a card tinted with the theme's error-container color, passing the message,
 * view model and composer state to ErrorRowContent.
 */
package com.telvania.chat.ui.moments

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

internal class ErrorCardContent(
    private val error: String,
    private val viewModel: MomentComposerViewModel,
    private val state: State<MomentComposerState>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Card(colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.errorContainer)) {
            // Hands the card's column scope to the row so the row is laid out inside the card.
            ErrorRowContent(error, viewModel, state).invoke(this)
        }
    }
}
