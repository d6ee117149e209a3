package com.telvania.chat.data.repository

/** What kind of file an entry is. */
enum class StorageFileKind { DOWNLOAD, RECORDING }
