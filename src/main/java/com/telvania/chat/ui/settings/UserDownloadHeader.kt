/*
 * Draws the header for the user-download section, with a fixed title and the download byte count
 * taken from the given usage.
 */
package com.telvania.chat.ui.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.telvania.chat.data.repository.StorageUsage

internal class UserDownloadHeader(
    private val usage: StorageUsage,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
            SectionHeader("用户主动下载", usage.downloadBytes)
    }
}
