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
        val selection = MomentRules.selectImages(_state.value.images, images) { it.toString() }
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
        _state.update { it.copy(images = it.images.filterNot { image -> image == uri }, error = null) }
    }

    fun moveImage(uri: Uri, offset: Int) {
        if (_state.value.publishing) return
        _state.update {
            // indexOf gives -1 when uri is absent, and that index is passed to MomentRules.move
            // unchanged.
            val index = it.images.indexOf(uri)
            it.copy(images = MomentRules.move(it.images, index, index + offset))
        }
    }

    fun publish() {
        val draft = _state.value
        if (draft.publishing) return
        if (!MomentRules.canPublish(draft.text, draft.images.size)) {
            _state.update { it.copy(error = "请输入文字或选择至少一张图片") }
            return
        }
        // draft was read before launching, so the uploads use that snapshot of the text and
        // images.
        viewModelScope.launch {
            // Starting from zero means a retry after a failure uploads every image again.
            _state.update { it.copy(publishing = true, uploadedCount = 0, error = null) }
            try {
                val attachmentIds = ArrayList<String>(draft.images.size)
                // Uploads run one at a time in list order, so attachmentIds keep the chosen image
                // order.
                draft.images.forEach { uri ->
                    val attachment = repository.uploadImage(uri)
                    _state.update { it.copy(uploadedCount = it.uploadedCount + 1) }
                    attachmentIds += attachment.id
                }
                repository.createMoment(draft.text, attachmentIds)
                // A fresh state clears text and images and carries only published.
                _state.update { MomentComposerState(published = true) }
            } catch (error: Throwable) {
                // Text and images are kept so the user can retry. Ids uploaded before the failure
                // are dropped.
                _state.update { it.copy(publishing = false, error = error.userMessage()) }
            }
        }
    }
}
