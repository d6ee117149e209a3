/*
 * Bundles one composer action's icon, texts, enabled flag (default true) and click handler.
 */
package com.telvania.chat.ui.chat

import androidx.compose.ui.graphics.vector.ImageVector

internal data class ComposerActionItem(
    val icon: ImageVector,
    val label: String,
    val description: String,
    val enabled: Boolean = true,
    val onClick: () -> Unit,
)
