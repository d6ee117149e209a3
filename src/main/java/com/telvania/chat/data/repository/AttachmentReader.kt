/*
 * Reads attachment bytes and metadata, opening file URIs directly and other URIs through the
 * content resolver. read takes the name and size from the resolver's query, tries further size
 * sources when the query gives none, and takes the MIME type from the resolver.
 * MAX_ATTACHMENT_BYTES is the default limit used by AttachmentCompressionPolicy.
 */
package com.telvania.chat.data.repository

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.io.IOException
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class AttachmentReader @Inject constructor(@param:ApplicationContext private val context: Context) {
    fun readBytes(uri: Uri): ByteArray {
        return if (uri.scheme == "file") {
            val path = requireNotNull(uri.path)
            File(path).inputStream().use { it.readBytes() }
        } else {
            // When the resolver returns no stream, this throws an IOException with a user-facing
            // message.
            context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
                ?: throw IOException("无法读取所选文件")
        }
    }

    fun read(uri: Uri, fallbackMimeType: String = "application/octet-stream"): AttachmentInfo {
        if (uri.scheme == "file") {
            // File URIs skip the resolver, so their MIME type is always the fallback.
            val file = File(requireNotNull(uri.path))
            return AttachmentInfo(
                name = file.name,
                mimeType = fallbackMimeType,
                size = file.length()
            )
        }
        var name = "attachment"
        // A size of -1 marks the size as still unknown, which triggers the fallbacks below.
        var size = -1L
        context.contentResolver.query(uri, null, null, null, null)?.use { cursor ->
            if (cursor.moveToFirst()) {
                val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                val sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE)
                if (nameIndex >= 0) {
                    name = cursor.getString(nameIndex) ?: name
                }
                if (sizeIndex >= 0 && !cursor.isNull(sizeIndex)) {
                    size = cursor.getLong(sizeIndex)
                }
            }
        }

        if (size < 0L) {
            // The file descriptor's statSize is the first fallback when the query gives no size.
            size = context.contentResolver.openFileDescriptor(uri, "r")?.use { it.statSize } ?: -1L
        }
        if (size < 0L) {
            // This is the last fallback. A null stream leaves the size at 0, which the policy
            // treats as unusable.
            size = context.contentResolver.openInputStream(uri)?.use { it.available().toLong() } ?: 0L
        }

        val mimeType = context.contentResolver.getType(uri) ?: fallbackMimeType

        return AttachmentInfo(
            name = name,
            mimeType = mimeType,
            size = size
        )
    }

    companion object {
        /**
         * 10 MiB, the default maxBytes of AttachmentCompressionPolicy.choose.
         */
        const val MAX_ATTACHMENT_BYTES = 10L * 1024 * 1024
    }
}
