/*
 * Holds the storage settings screen state in one StateFlow and runs storage operations through
 * StorageManager. Usage figures load once at construction and again on refresh. Each clearing,
 * pruning or deleting call goes through action, which sets busy, runs the operation, re-reads
 * usage and then posts either a notice or an error. The UI calls consumeMessages after it has
 * shown those messages.
 */
package com.telvania.chat.ui.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.telvania.chat.data.repository.StorageFileKind
import com.telvania.chat.data.repository.StorageManager
import com.telvania.chat.util.userMessage
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

@HiltViewModel
class StorageViewModel @Inject constructor(
    private val manager: StorageManager,
) : ViewModel() {
    private val _state = MutableStateFlow(StorageUiState())
    val state: StateFlow<StorageUiState> = _state.asStateFlow()

    init { refresh() }

    fun refresh() {
        // A refresh is skipped while a load or an action runs, but action does not check loading,
        // so an action can start during a refresh.
        if (_state.value.loading || _state.value.busy) return
        viewModelScope.launch {
            _state.value = _state.value.copy(loading = true, error = null)
            // If this fails, the previous usage stays and only error is set; loading is cleared
            // either way.
            runCatching { manager.usage() }
                .onSuccess { _state.value = _state.value.copy(usage = it) }
                .onFailure { _state.value = _state.value.copy(error = it.userMessage()) }
            _state.value = _state.value.copy(loading = false)
        }
    }

    fun clearCaches() = action("图片、语音和更新缓存已清理") {
        manager.clearCaches()
    }

    fun clearBackgrounds() = action("自定义背景已清理，聊天已回退到可用背景") {
        manager.clearBackgrounds()
    }

    fun pruneConversation(id: String) = action("本地聊天记录已修剪；待发送消息和同步状态已保留") {
        manager.pruneConversation(id)
    }

    fun deleteFile(kind: StorageFileKind, id: String) = action("文件已删除") {
        manager.deleteFile(kind, id)
    }

    fun consumeMessages() {
        // Besides this, error and notice are cleared only when a new load or action starts.
        _state.value = _state.value.copy(error = null, notice = null)
    }

    private fun action(notice: String, block: suspend () -> Any?) {
        // Only one action runs at a time; a call made while busy is dropped with no message.
        if (_state.value.busy) return
        viewModelScope.launch {
            _state.value = _state.value.copy(busy = true, error = null, notice = null)
            runCatching { block() }
                .onSuccess {
                    // Re-read usage after the action; keep the previous figures if that fails.
                    val usage = runCatching { manager.usage() }.getOrNull()
                    // The success notice is posted even when the re-read of usage fails.
                    _state.value = _state.value.copy(usage = usage ?: _state.value.usage, notice = notice)
                }
                .onFailure { _state.value = _state.value.copy(error = it.userMessage()) }
            _state.value = _state.value.copy(busy = false)
        }
    }
}
