/*
 * Forwards appearance changes (theme mode, palette, global and per-conversation backgrounds,
 * imported images) to AppearanceStore and mirrors the store's state for the UI. Each setter,
 * delete and import runs through one private helper, which launches a coroutine, raises a busy
 * flag around the store call and turns any thrown failure into a user-facing message in error.
 */
package com.telvania.chat.ui.settings

import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.telvania.chat.data.local.AppearancePalette
import com.telvania.chat.data.local.AppearanceState
import com.telvania.chat.data.local.AppearanceStore
import com.telvania.chat.data.local.AppearanceThemeMode
import com.telvania.chat.data.local.BackgroundSelection
import com.telvania.chat.util.userMessage
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

@HiltViewModel
class AppearanceViewModel @Inject constructor(
    private val store: AppearanceStore,
) : ViewModel() {
    /**
     * Eagerly starts collecting when the view model is built, so state tracks the store even
     * before the UI subscribes; AppearanceState() is only the value seen before the first
     * emission.
     */
    val state = store.state.stateIn(viewModelScope, SharingStarted.Eagerly, AppearanceState())

    private val _busy = MutableStateFlow(false)
    val busy: StateFlow<Boolean> = _busy.asStateFlow()

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    fun setThemeMode(mode: AppearanceThemeMode) = action { store.setThemeMode(mode) }

    fun setPalette(palette: AppearancePalette) = action { store.setPalette(palette) }

    fun setGlobalBackground(selection: BackgroundSelection) = action { store.setGlobalBackground(selection) }

    fun setConversationBackground(conversationId: String, selection: BackgroundSelection?) =
        action { store.setConversationBackground(conversationId, selection) }

    fun deleteBackground(conversationId: String? = null) = action { store.deleteBackground(conversationId) }

    fun importCustomBackground(
        uri: Uri,
        conversationId: String? = null,
        onSuccess: () -> Unit = {},
    ) = action(onSuccess = onSuccess) {
        store.importCustomBackground(uri, conversationId)
    }

    /**
     * Bypasses action, so reload neither raises busy nor reports failures through error.
     */
    fun reload() = store.reload()

    fun clearError() {
        _error.value = null
    }

    // Runs one store operation at a time; calls made while busy are ignored.
    private fun action(
        onSuccess: () -> Unit = {},
        block: suspend () -> Unit,
    ) {
        if (_busy.value) return
        viewModelScope.launch {
            _busy.value = true
            // runCatching keeps a failure from escaping the coroutine; onSuccess runs only if
            // block returns normally, and a failure overwrites any earlier error text.
            val result = runCatching { block() }
            result.onSuccess { onSuccess() }
            result.exceptionOrNull()?.let { _error.value = it.userMessage() }
            // Cleared on both outcomes, otherwise every later action would be ignored.
            _busy.value = false
        }
    }
}
