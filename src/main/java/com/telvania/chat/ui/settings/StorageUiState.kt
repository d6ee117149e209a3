/*
 * Immutable state for storage settings: usage figures, loading and busy flags, and optional error
 * and notice messages.
 */
package com.telvania.chat.ui.settings

import com.telvania.chat.data.repository.StorageUsage

data class StorageUiState(
    val loading: Boolean = false,
    val busy: Boolean = false,
    val usage: StorageUsage = StorageUsage(),
    val error: String? = null,
    val notice: String? = null
)
