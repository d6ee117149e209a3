package com.telvania.chat.ui.moments

import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.telvania.chat.data.repository.MomentRepository
import com.telvania.chat.data.sync.MomentRules
import com.telvania.chat.util.userMessage
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

@HiltViewModel
class MomentComposerViewModel @Inject constructor(
    private val repository: MomentRepository
) : ViewModel() {
    private val _state = MutableStateFlow(MomentComposerState())
    val state: StateFlow<MomentComposerState> = _state.asStateFlow()

    fun updateText(text: String) {
        // Every mutator ignores edits while a publish is running.
        if (_state.value.publishing) return
        _state.update { it.copy(text = MomentRules.limitText(text), error = null) }
    }

    fun addImages(images: List<Uri>) {
        if (_state.value.publishing) return
        val selection = MomentRules.selectImages(_state.value.images, images.map(::ComposerImageItem)) { it.uri.toString() }
        _state.update {
            it.copy(
                images = selection.items,
                error = if (selection.rejectedCount > 0) "最多选择 9 张图片，超出的图片未加入" else null
            )
        }
    }

    fun removeImage(uri: Uri) {
        if (_state.value.publishing) return
        // Removes every entry equal to uri, not just the first.
        _state.update { it.copy(images = it.images.filterNot { image -> image.uri == uri }, error = null) }
    }

    fun moveImage(uri: Uri, offset: Int) {
        if (_state.value.publishing) return
        _state.update {
            // indexOfFirst gives -1 when uri is absent, and that index is passed to MomentRules.move
            // unchanged.
            val index = it.images.indexOfFirst { image -> image.uri == uri }
            it.copy(images = MomentRules.move(it.images, index, index + offset))
        }
    }

    fun publish() {
        val draft = _state.value
        if (draft.publishing) return
        if (!MomentRules.canPublish(draft.text, draft.images.size + draft.uploadedAttachments.size)) {
            _state.update { it.copy(error = "请输入文字或选择至少一张图片") }
            return
        }
        run(draft, draft.images)
    }

    /** Publishes the text with the attachments already uploaded, uploading no listed image. */
    fun publishOnly() {
        val draft = _state.value
        if (draft.publishing) return
        if (!MomentRules.canPublish(draft.text, draft.uploadedAttachments.size)) {
            _state.update { it.copy(error = "请输入文字或选择至少一张图片") }
            return
        }
        run(draft, emptyList())
    }

    /** Runs the failed publish again: the images still listed, or the uploaded ones alone. */
    fun retryCurrentJob() {
        if (_state.value.images.isNotEmpty()) publish() else publishOnly()
    }

    /** Drops the images whose upload failed and publishes the rest. */
    fun skipFailedImages() {
        if (_state.value.publishing) return
        _state.update { it.copy(images = it.images.filterNot { image -> image.stage == UploadStage.FAILED }, error = null) }
        retryCurrentJob()
    }

    fun clearDraft() {
        if (_state.value.publishing) return
        _state.value = MomentComposerState()
    }

    fun setError(message: String) {
        _state.update { it.copy(error = message) }
    }

    private fun run(draft: MomentComposerState, images: List<ComposerImageItem>) {
        // draft was read before launching, so the uploads use that snapshot of the text and
        // images.
        viewModelScope.launch {
            // uploadedCount starts from zero; attachments kept from a failed run are not uploaded
            // again.
            _state.update { it.copy(publishing = true, uploadedCount = 0, error = null) }
            val attachments = ArrayList(draft.uploadedAttachments)
            try {
                // Uploads run one at a time in list order, so the attachments keep the chosen image
                // order.
                images.forEach { image ->
                    setStage(image.uri, UploadStage.UPLOADING)
                    val attachment = repository.uploadImage(image.uri)
                    setStage(image.uri, UploadStage.REMOTE)
                    _state.update { it.copy(uploadedCount = it.uploadedCount + 1) }
                    attachments += attachment
                }
                repository.createMoment(draft.text, attachments.map { it.id })
                // A fresh state clears text and images and carries only published.
                _state.update { MomentComposerState(published = true) }
            } catch (error: Throwable) {
                // Text and the images not yet uploaded are kept so the user can retry; the one that
                // failed is marked, and the uploaded ones move to uploadedAttachments.
                _state.update {
                    it.copy(
                        publishing = false,
                        error = error.userMessage(),
                        images = it.images.filter { image -> image.stage != UploadStage.REMOTE }.map { image ->
                            if (image.stage == UploadStage.UPLOADING) image.copy(stage = UploadStage.FAILED) else image
                        },
                        uploadedAttachments = attachments,
                    )
                }
            }
        }
    }

    private fun setStage(uri: Uri, stage: UploadStage) {
        _state.update { it.copy(images = it.images.map { image -> if (image.uri == uri) image.copy(stage = stage) else image }) }
    }
}
