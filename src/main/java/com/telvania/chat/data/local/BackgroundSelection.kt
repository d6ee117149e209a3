package com.telvania.chat.data.local

import java.io.File

/**
 * A chat background: the default, a built-in one by id, or a custom image by file name, with
 * file set once the name is resolved inside the account's directory.
 */
data class BackgroundSelection(
    val kind: BackgroundKind = BackgroundKind.DEFAULT,
    val value: String? = null,
    val file: File? = null,
) {
    companion object {
        fun builtIn(id: String) = BackgroundSelection(BackgroundKind.BUILTIN, id)
    }
}
