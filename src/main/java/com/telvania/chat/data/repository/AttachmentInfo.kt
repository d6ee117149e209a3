/*
 * Name, MIME type and byte size of a picked attachment, as returned by AttachmentReader.read.
 */
package com.telvania.chat.data.repository

data class AttachmentInfo(
    val name: String,
    val mimeType: String,
    val size: Long
)
