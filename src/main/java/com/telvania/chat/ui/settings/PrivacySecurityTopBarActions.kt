/*
 * Top-bar row content with a single refresh icon button. Each click runs a
 * PrivacySecurityRefreshAction, which calls viewModel.refresh, and the button is disabled while
 * controlsEnabled is false.
 */
package com.telvania.chat.ui.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

internal class PrivacySecurityTopBarActions(
    private val viewModel: PrivacySecurityViewModel,
    private val controlsEnabled: Boolean
) {
    @Composable
    fun RowScope.Content() {
        IconButton(onClick = PrivacySecurityRefreshAction(viewModel), enabled = controlsEnabled) {
            Icon(Icons.Default.Refresh, contentDescription = "刷新")
        }
    }
}
