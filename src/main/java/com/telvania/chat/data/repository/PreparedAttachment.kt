/*
 * Pairs an attachment's Uri with its AttachmentInfo as one immutable value.
 */
package com.telvania.chat.data.repository

import android.net.Uri

data class PreparedAttachment(
    val uri: Uri,
    val info: AttachmentInfo,
)
