/*
 * Drives a privacy and security settings screen by holding one PrivacySecurityState in a StateFlow
 * that the UI reads, and changing it only through copy updates. Construction starts a load of
 * privacy settings, block list and security status, then keeps listening to repository privacy and
 * block events. User actions go through one helper that sets busy, runs the server call, shows a
 * notice or error, and usually reloads the status. Two-factor setup is a two-step flow: setup
 * stores the returned secret in state, and enabling it with a valid code clears it again.
 */
package com.telvania.chat.ui.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.telvania.chat.data.api.ApiService
import com.telvania.chat.data.api.DisableTwoFactorRequest
import com.telvania.chat.data.api.PasswordConfirmationRequest
import com.telvania.chat.data.api.SecurityStatus
import com.telvania.chat.data.api.TwoFactorCodeRequest
import com.telvania.chat.data.api.UpdatePrivacyRequest
import com.telvania.chat.data.repository.ChatRepository
import com.telvania.chat.data.repository.SessionRepository
import com.telvania.chat.util.userMessage
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

@HiltViewModel
class PrivacySecurityViewModel @Inject constructor(
    private val api: ApiService,
    private val session: SessionRepository,
    repository: ChatRepository,
) : ViewModel() {
    private val _state = MutableStateFlow(PrivacySecurityState())
    /**
     * Read-only view of the state; all writes go through _state.update so concurrent coroutines
     * never overwrite each other's fields.
     */
    val state: StateFlow<PrivacySecurityState> = _state.asStateFlow()

    init {
        refresh()
        viewModelScope.launch {
            repository.privacyEvents.collect { settings ->
                _state.update { it.copy(privacy = settings) }
            }
        }
        viewModelScope.launch {
            // Each block event does not carry the list itself, so the whole block list is fetched
            // again and replaces the stored one.
            repository.blockEvents.collect {
                runCatching { api.blocks().items }
                    .onSuccess { blocked -> _state.update { current -> current.copy(blocks = blocked) } }
                    .onFailure(::showError)
            }
        }
    }

    fun refresh() {
        // A refresh is ignored while a load or an action is running, so it never competes with the
        // status reload that an action does.
        if (_state.value.loading || _state.value.busy) return
        viewModelScope.launch {
            _state.update { it.copy(loading = true, error = null) }
            loadStatus()
            _state.update { it.copy(loading = false) }
        }
    }

    fun updatePrivacy(request: UpdatePrivacyRequest) = action("隐私设置已更新") {
        api.updatePrivacy(request).let { settings -> _state.update { it.copy(privacy = settings) } }
    }

    fun searchUsers(username: String) {
        // Surrounding spaces are dropped before the check and the request, so input made only of
        // spaces gives the error and sends nothing.
        val normalized = username.trim()
        if (normalized.isBlank()) {
            _state.update { it.copy(error = "请输入 5 位用户 ID 或完整用户名") }
            return
        }
        viewModelScope.launch {
            _state.update { it.copy(busy = true, error = null, notice = null) }
            runCatching { api.searchUsers(normalized).items }
                .onSuccess { users -> _state.update { it.copy(searchResults = users, searched = true) } }
                .onFailure { error -> _state.update { it.copy(error = error.userMessage()) } }
            _state.update { it.copy(busy = false) }
        }
    }

    fun blockUser(userId: String) = action("用户已屏蔽") { api.blockUser(userId) }

    fun unblockUser(userId: String) = action("已解除屏蔽") { api.unblockUser(userId) }

    fun changePassword(oldPassword: String, newPassword: String, onSuccess: () -> Unit) {
        // The status is not reloaded after a password change, and onSuccess runs only after the
        // notice is set.
        action("密码已修改，其他设备已退出", refreshStatus = false, onSuccess = onSuccess) {
            session.changePassword(oldPassword, newPassword)
        }
    }

    fun setupTwoFactor(password: String, onSuccess: () -> Unit) {
        if (password.isBlank()) {
            _state.update { it.copy(error = "请输入登录密码") }
            return
        }
        action("密钥已生成，请添加到认证器", refreshStatus = false, onSuccess = onSuccess) {
            val setup = api.setupTwoFactor(PasswordConfirmationRequest(password))
            // The returned setup is kept in state so it can be shown until enableTwoFactor clears
            // it.
            _state.update { it.copy(setup = setup) }
        }
    }

    fun enableTwoFactor(code: String, onSuccess: () -> Unit) {
        if (!code.validCode()) {
            _state.update { it.copy(error = "请输入 6 位数字验证码") }
            return
        }
        action("双重验证已启用", onSuccess = onSuccess) {
            api.enableTwoFactor(TwoFactorCodeRequest(code))
            _state.update { it.copy(setup = null) }
        }
    }

    fun disableTwoFactor(password: String, code: String, onSuccess: () -> Unit) {
        if (password.isBlank()) {
            _state.update { it.copy(error = "请输入登录密码") }
            return
        }
        if (!code.validCode()) {
            _state.update { it.copy(error = "请输入 6 位数字验证码") }
            return
        }
        action("双重验证已关闭", onSuccess = onSuccess) {
            api.disableTwoFactor(DisableTwoFactorRequest(password, code))
        }
    }

    fun consumeMessages() {
        // Clears both messages, typically after the UI has shown them.
        _state.update { it.copy(error = null, notice = null) }
    }

    /**
     * Accepts exactly six ASCII digits: "123456" passes, while "12345" and "12a456" fail.
     */
    private fun String.validCode(): Boolean = length == 6 && all { it in '0'..'9' }

    // Loads all three parts in parallel; each failure is reported on its own.
    private suspend fun loadStatus(): Result<SecurityStatus> = coroutineScope {
        val privacyResult = async { runCatching { api.privacy() } }
        val blocksResult = async { runCatching { api.blocks().items } }
        val securityResult = async { runCatching { api.security() } }

        // Results are applied in the order privacy, blocks, security. Each failure overwrites the
        // error field, so if blocks and security both fail, the security message is the one left.
        privacyResult.await()
            .onSuccess { privacy -> _state.update { it.copy(privacy = privacy) } }
            .onFailure(::showError)
        blocksResult.await()
            .onSuccess { blocked -> _state.update { it.copy(blocks = blocked) } }
            .onFailure(::showError)
        securityResult.await()
            .onSuccess { status -> _state.update { it.copy(security = status) } }
            .onFailure(::showError)
    }

    private fun showError(error: Throwable) {
        _state.update { it.copy(error = error.userMessage()) }
    }

    private fun action(
        notice: String,
        refreshStatus: Boolean = true,
        onSuccess: () -> Unit = {},
        block: suspend () -> Unit,
    ) {
        // A second action started while one is running is dropped, not queued.
        if (_state.value.busy) return
        viewModelScope.launch {
            _state.update { it.copy(busy = true, error = null, notice = null) }
            runCatching { block() }
                .onSuccess {
                    // Errors from the reload can land in state next to the success notice, because
                    // the notice is set after the reload whatever its outcome.
                    if (refreshStatus) loadStatus()
                    _state.update { it.copy(notice = notice) }
                    onSuccess()
                }
                .onFailure { error -> _state.update { it.copy(error = error.userMessage()) } }
            // Busy is cleared on both paths, since runCatching catches any failure thrown by the
            // block.
            _state.update { it.copy(busy = false) }
        }
    }
}
