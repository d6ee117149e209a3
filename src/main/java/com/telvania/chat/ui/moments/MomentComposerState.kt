package com.telvania.chat.ui.moments

import android.net.Uri

/**
 * uploadedCount counts images finished in the current publish. published turns true only after the
 * moment is created.
 */
data class MomentComposerState(
    val text: String = "",
    val images: List<Uri> = emptyList(),
    val publishing: Boolean = false,
    val uploadedCount: Int = 0,
    val error: String? = null,
    val published: Boolean = false
)
