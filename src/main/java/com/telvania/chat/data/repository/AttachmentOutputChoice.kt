/*
 * Results of AttachmentCompressionPolicy.choose: which copy to use, or why neither fits.
 */
package com.telvania.chat.data.repository

enum class AttachmentOutputChoice {
    COMPRESSED,
    ORIGINAL,
    TOO_LARGE,
    COMPRESSION_FAILED
}
