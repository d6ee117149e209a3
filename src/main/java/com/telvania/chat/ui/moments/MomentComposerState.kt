package com.telvania.chat.ui.moments

import android.net.Uri
import com.telvania.chat.data.api.Attachment

/** Where a picked image is: waiting, uploading, uploaded in the running publish, or failed. */
enum class UploadStage { LOCAL, UPLOADING, REMOTE, FAILED }

/** A picked image of the draft and its upload stage. */
data class ComposerImageItem(val uri: Uri, val stage: UploadStage = UploadStage.LOCAL)

/**
 * uploadedCount counts images finished in the current publish. published turns true only after the
 * moment is created. uploadedAttachments are the images a failed publish had already uploaded; the
 * next publish posts them ahead of the images still listed, without uploading them again.
 */
data class MomentComposerState(
    val text: String = "",
    val images: List<ComposerImageItem> = emptyList(),
    val publishing: Boolean = false,
    val uploadedCount: Int = 0,
    val error: String? = null,
    val published: Boolean = false,
    val uploadedAttachments: List<Attachment> = emptyList(),
) {
    val isUploading: Boolean get() = images.any { it.stage == UploadStage.UPLOADING }
}
