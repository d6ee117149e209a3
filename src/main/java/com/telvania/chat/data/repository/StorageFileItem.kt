package com.telvania.chat.data.repository

/**
 * One stored file entry: a download or a recording.
 */
data class StorageFileItem(
    val id: String,
    val name: String,
    val size: Long,
    val kind: StorageFileKind,
)
