/*
 * Wraps the moments API: listing, fetching, posting, liking and commenting on moments, plus
 * uploading images. Nothing is cached; each call goes straight to ApiService. Every write first
 * checks the moments.interact client flag and throws IllegalArgumentException while it is off.
 * Text is trimmed and bounded by MomentRules limits before any request is sent.
 */
package com.telvania.chat.data.repository

import android.net.Uri
import com.telvania.chat.data.api.ApiService
import com.telvania.chat.data.api.Attachment
import com.telvania.chat.data.api.ClientConfigManager
import com.telvania.chat.data.api.CreateMomentCommentRequest
import com.telvania.chat.data.api.CreateMomentRequest
import com.telvania.chat.data.api.CursorPage
import com.telvania.chat.data.api.Moment
import com.telvania.chat.data.api.MomentComment
import com.telvania.chat.data.sync.MomentRules
import java.util.Locale
import javax.inject.Inject
import javax.inject.Singleton
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

@Singleton
class MomentRepository @Inject constructor(
    private val api: ApiService,
    private val attachmentReader: AttachmentReader,
    private val clientConfig: ClientConfigManager
) {
    suspend fun moments(cursor: String? = null, limit: Int = 20): CursorPage<Moment> =
        api.moments(cursor = cursor, limit = limit)

    suspend fun moment(id: String): Moment = api.moment(id)

    suspend fun deleteMoment(id: String) {
        api.deleteMoment(id)
    }

    /**
     * Blank text counts as no text, and a moment needs text or at least one image.
     */
    suspend fun createMoment(text: String?, attachmentIds: List<String>?): Moment {
        if (!clientConfig.isEnabled("moments.interact")) {
            throw IllegalArgumentException("当前已暂停发布和互动")
        }
        val trimmedContent = text?.trim()?.takeIf { it.isNotEmpty() }
        // Duplicates are removed before the count check, so [a, a, b] counts as two images. An
        // empty list is sent as null.
        val safeAttachmentIds = attachmentIds.orEmpty().distinct()
        if (trimmedContent == null && safeAttachmentIds.isEmpty()) {
            throw IllegalArgumentException("请输入文字或选择图片")
        }
        if (trimmedContent != null && trimmedContent.length > MomentRules.MAX_TEXT_LENGTH) {
            throw IllegalArgumentException("文字最多 2000 字")
        }
        if (safeAttachmentIds.size > MomentRules.MAX_IMAGES) {
            throw IllegalArgumentException("最多选择 9 张图片")
        }
        return api.createMoment(
            CreateMomentRequest(
                text = trimmedContent,
                attachmentIds = safeAttachmentIds.ifEmpty { null }
            )
        )
    }

    /**
     * true likes and false unlikes; the server's updated moment is returned.
     */
    suspend fun setLiked(id: String, liked: Boolean): Moment {
        if (!clientConfig.isEnabled("moments.interact")) {
            throw IllegalArgumentException("当前已暂停发布和互动")
        }
        return if (liked) api.likeMoment(id) else api.unlikeMoment(id)
    }

    suspend fun comments(
        momentId: String,
        cursor: String? = null,
        limit: Int = 50
    ): CursorPage<MomentComment> = api.momentComments(momentId, cursor = cursor, limit = limit)

    suspend fun createComment(momentId: String, text: String): MomentComment {
        if (!clientConfig.isEnabled("moments.interact")) {
            throw IllegalArgumentException("当前已暂停发布和互动")
        }
        // Only the trimmed text is checked against the limits and sent.
        val trimmed = text.trim()
        if (trimmed.isEmpty()) throw IllegalArgumentException("请输入评论内容")
        if (trimmed.length > MomentRules.MAX_COMMENT_LENGTH) throw IllegalArgumentException("评论最多 500 字")
        return api.createMomentComment(momentId, CreateMomentCommentRequest(trimmed))
    }

    suspend fun deleteComment(momentId: String, commentId: String) {
        api.deleteMomentComment(momentId, commentId)
    }

    /**
     * Both the moments flag and the attachment-upload flag must be on. The MIME type is lowercased
     * before matching, so "IMAGE/PNG" is accepted.
     */
    suspend fun uploadImage(uri: Uri): Attachment {
        if (!clientConfig.isEnabled("moments.interact")) {
            throw IllegalArgumentException("当前已暂停发布和互动")
        }
        if (!clientConfig.isEnabled("attachments.upload")) {
            throw IllegalArgumentException("当前已暂停上传附件")
        }
        val metadata = attachmentReader.read(uri)
        val mimeType = metadata.mimeType.lowercase(Locale.ROOT)
        require(mimeType in SUPPORTED_IMAGE_MIME_TYPES) { "图片仅支持 JPEG、PNG、WebP 或 GIF" }
        // The size is checked twice: once from metadata before reading, then against the bytes
        // actually read (empty content is rejected), since the two sizes can differ. 10,485,760
        // bytes is 10 MiB.
        require(metadata.size <= 10_485_760L) { "图片过大，单张最多 10 MB" }
        val bytes = attachmentReader.readBytes(uri)
        require(bytes.isNotEmpty()) { "无法读取所选图片" }
        require(bytes.size.toLong() <= 10_485_760L) {
            "图片过大，单张最多 10 MB"
        }

        val filePart = MultipartBody.Part.createFormData(
            name = "file",
            filename = metadata.name,
            body = bytes.toRequestBody(mimeType.toMediaType())
        )
        return api.uploadMoment(filePart)
    }

    companion object {
        private val SUPPORTED_IMAGE_MIME_TYPES = setOf(
            "image/jpeg",
            "image/png",
            "image/webp",
            "image/gif"
        )
    }
}
