// Stand-in of the chat backend, which can't be had here: uploaded files (POST attachments, with an
// optional purpose such as purpose=moment) kept in memory by id and served back at the attachment's
// download URL; a file over the app's 10 MB limit is refused.
package com.telvania.chat.stub.server

import com.telvania.chat.data.api.Attachment
import java.time.Instant
import java.util.UUID
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartReader
import okhttp3.mockwebserver.MockResponse
import okio.Buffer

/** The largest file that an upload takes: the app's own limit (ChatRepository.MAX_ATTACHMENT_BYTES). */
const val MAX_ATTACHMENT_BYTES = 10L * 1024 * 1024

class AttachmentRecord(val attachment: Attachment, val ownerId: String, val purpose: String?, val bytes: ByteArray)

/** Uploaded files by attachment id. */
class AttachmentStore {
    val records = LinkedHashMap<String, AttachmentRecord>()

    fun add(ownerId: String, purpose: String?, fileName: String, mimeType: String, bytes: ByteArray): Attachment {
        val id = UUID.randomUUID().toString()
        val attachment = Attachment(
            id = id,
            fileName = fileName,
            mimeType = mimeType,
            size = bytes.size.toLong(),
            createdAt = Instant.now().toString(),
            downloadUrl = "/api/v1/attachments/$id/content",
        )
        records[id] = AttachmentRecord(attachment, ownerId, purpose, bytes)
        return attachment
    }

    /** An attachment that the user uploaded, or a 400 naming it. */
    fun owned(id: String, ownerId: String): AttachmentRecord =
        records[id]?.takeIf { it.ownerId == ownerId } ?: throw badRequest("Unknown attachment: $id")

    fun clear() = records.clear()
}

private fun tooLarge(message: String) = ApiError(413, "PAYLOAD_TOO_LARGE", message)

fun Router.attachmentRoutes() {
    // One multipart part named "file"; its file name and content type are kept with the bytes.
    post("/api/v1/attachments") { exchange ->
        val me = exchange.session.userId
        val boundary = exchange.request.getHeader("Content-Type")?.toMediaTypeOrNull()?.parameter("boundary")
            ?: throw badRequest("Multipart body expected")
        MultipartReader(Buffer().write(exchange.request.body.readByteArray()), boundary).use { reader ->
            val part = generateSequence { reader.nextPart() }
                .firstOrNull { it.headers["Content-Disposition"].orEmpty().contains("name=\"file\"") }
                ?: throw badRequest("File is required")
            val disposition = part.headers["Content-Disposition"].orEmpty()
            val fileName = Regex("filename=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1) ?: "file"
            val bytes = part.body.readByteArray()
            if (bytes.isEmpty()) throw badRequest("File is empty")
            if (bytes.size > MAX_ATTACHMENT_BYTES) throw tooLarge("File is larger than 10 MB")
            exchange.backend.attachments.add(
                me, exchange.query("purpose"), fileName, part.headers["Content-Type"] ?: "application/octet-stream", bytes,
            )
        }
    }

    get("/api/v1/attachments/{id}/content") { exchange ->
        exchange.session // Signed-in callers only.
        val record = exchange.backend.attachments.records[exchange.param("id")] ?: throw notFound("Attachment not found")
        MockResponse().setResponseCode(200)
            .setHeader("Content-Type", record.attachment.mimeType)
            .setBody(Buffer().write(record.bytes))
    }
}
