/*
 * Drives the join-by-invite screen. It reads an invite token from saved state, loads a group
 * preview, submits an application and keeps all results in one JoinGroupState StateFlow. refresh
 * and apply share a busy flag, so a second request is dropped while one is running. Realtime
 * join-request events update the same state. A finished join sets openConversationId, and the
 * screen clears it with consumeOpenChat.
 */
package com.telvania.chat.ui.groups

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.telvania.chat.data.repository.ChatRepository
import com.telvania.chat.util.userMessage
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

@HiltViewModel
class JoinGroupViewModel @Inject constructor(
    savedState: SavedStateHandle,
    private val repository: ChatRepository,
) : ViewModel() {
    /**
     * Throws IllegalStateException during construction if the "token" argument is missing.
     */
    private val token = checkNotNull(savedState.get<String>("token"))
    private val _state = MutableStateFlow(JoinGroupState())
    val state: StateFlow<JoinGroupState> = _state.asStateFlow()

    init {
        repository.startRealtime()
        refresh()
        viewModelScope.launch {
            repository.joinRequestEvents.collect { event ->
                val current = _state.value
                // An event passes only if it matches the conversation that apply recorded and,
                // once a request is stored, that request's id.
                if (event.conversationId != current.conversationId) return@collect
                if (current.request != null && current.request.id != event.id) return@collect
                _state.value = current.copy(status = event.status, request = event)
                // An approval arriving in realtime opens the chat, just as an immediate join from
                // apply does.
                if (event.status == "APPROVED") openChat(event.conversationId)
            }
        }
    }

    fun refresh() {
        // A refresh is skipped while any load or apply is in progress, not queued.
        if (_state.value.busy) return
        viewModelScope.launch {
            _state.value = _state.value.copy(busy = true, error = null)
            runCatching { repository.previewGroupInvite(token) }
                .onSuccess { data -> _state.value = _state.value.copy(preview = data) }
                .onFailure { error -> _state.value = _state.value.copy(error = error.userMessage()) }
            _state.value = _state.value.copy(busy = false)
        }
    }

    fun apply() {
        // Blocks reapplying while an earlier application still awaits a decision.
        if (_state.value.busy || _state.value.status == "PENDING") return
        viewModelScope.launch {
            _state.value = _state.value.copy(busy = true, error = null)
            runCatching { repository.applyGroupInvite(token) }
                .onSuccess { result ->
                    val conversationId = result.conversationId ?: result.request?.conversationId
                    _state.value = _state.value.copy(
                        status = result.status,
                        request = result.request,
                        conversationId = conversationId,
                    )
                    // For any other status, such as PENDING, the screen stays open until a
                    // realtime event reports the outcome.
                    if ((result.status == "JOINED" || result.status == "ALREADY_MEMBER" || result.status == "APPROVED") && conversationId != null) {
                        openChat(conversationId)
                    }
                }
                .onFailure { error -> _state.value = _state.value.copy(error = error.userMessage()) }
            _state.value = _state.value.copy(busy = false)
        }
    }

    fun enterChat() {
        _state.value.conversationId?.let(::openChat)
    }

    /**
     * Clears the one-shot navigation signal so that the same id is not handled twice.
     */
    fun consumeOpenChat() {
        _state.value = _state.value.copy(openConversationId = null)
    }

    fun clearError() {
        _state.value = _state.value.copy(error = null)
    }

    private fun openChat(conversationId: String) {
        if (conversationId.isBlank()) return
        _state.value = _state.value.copy(openConversationId = conversationId)
    }
}
