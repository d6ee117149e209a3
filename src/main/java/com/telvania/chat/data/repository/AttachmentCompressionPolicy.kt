/*
 * Picks which attachment bytes to keep, compressed or original, or reports why neither works, by
 * checking each size against a byte limit.
 */
package com.telvania.chat.data.repository

object AttachmentCompressionPolicy {
    fun choose(
        originalSize: Long,
        compressedSize: Long?,
        maxBytes: Long = AttachmentReader.MAX_ATTACHMENT_BYTES
    ): AttachmentOutputChoice {
        val originalUsable = originalSize in 1..maxBytes
        val compressedUsable = compressedSize in 1..maxBytes
        // A size of zero or below counts as unusable. For example, with a 10 MiB limit, an
        // original of 12 MiB and a compressed copy of 3 MiB give COMPRESSED.
        if (compressedUsable && (!originalUsable || compressedSize!! < originalSize)) {
            return AttachmentOutputChoice.COMPRESSED
        }
        if (originalUsable) {
            return AttachmentOutputChoice.ORIGINAL
        }
        if (compressedSize != null && compressedSize > maxBytes) {
            return AttachmentOutputChoice.TOO_LARGE
        }
        return AttachmentOutputChoice.COMPRESSION_FAILED
    }
}
