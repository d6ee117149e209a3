/*
 * Back-arrow button for the chat top bar; it only forwards taps to onBack, and the auto-mirrored
 * icon flips in right-to-left layouts.
 */
package com.telvania.chat.ui.chat

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

@Composable
internal fun TopBarNavigationIcon(
    onBack: () -> Unit,
) {
    IconButton(onClick = onBack) {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回")
    }
}
