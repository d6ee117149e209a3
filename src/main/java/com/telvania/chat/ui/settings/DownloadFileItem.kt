/*
 * Builds one lazy-list row for a downloaded file and hands it to FileRow. Deletion is enabled only
 * while storageScreenState reports the screen as not busy.
 */
package com.telvania.chat.ui.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.telvania.chat.data.repository.StorageFileItem

internal class DownloadFileItem(
    private val items: List<Any?>,
    private val state: State<*>,
    private val pendingFile: MutableState<StorageFileItem?>,
    private val fileConfirmed: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
            val file = items[index] as StorageFileItem
            FileRow(
                item = file,
                canDelete = !storageScreenState(state).busy,
                onRequestDelete = remember(file) { FileDeleteConfirm(file, pendingFile, fileConfirmed) },
            )
    }
}
