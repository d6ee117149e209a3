/*
 * Drives the sign-in and registration screen. submit checks the input, then asks the repository to
 * log in or register. A login that returns a two-factor challenge keeps its credentials in
 * pendingLogin until verifyTwoFactor sends them again with the code. Progress is published through
 * one AuthState flow; pendingLogin sits beside it and is cleared whenever that state is reset.
 * consumeAuthentication clears the success flag once the UI has acted on it.
 */
package com.telvania.chat.ui.auth

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.telvania.chat.data.api.User
import com.telvania.chat.data.local.RememberedCredentials
import com.telvania.chat.data.repository.SessionRepository
import com.telvania.chat.util.userMessage
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlin.text.Regex

@HiltViewModel
class AuthViewModel @Inject constructor(
    private val repository: SessionRepository,
) : ViewModel() {
    /**
     * Shared eagerly, so the current user is collected from construction on; it is null until the
     * repository emits.
     */
    val user: StateFlow<User?> = repository.user.stateIn(viewModelScope, SharingStarted.Eagerly, null)
    private val _state = MutableStateFlow(AuthState())
    val state: StateFlow<AuthState> = _state.asStateFlow()
    /**
     * Set only when a login returns a challenge; verifyTwoFactor needs both this and
     * state.challenge.
     */
    private var pendingLogin: PendingLogin? = null

    fun rememberedCredentials(): RememberedCredentials? = repository.rememberedCredentials()

    fun beginAddAccount() {
        // Ignored while a request runs, so the request's later result cannot overwrite a freshly
        // reset state.
        if (!_state.value.busy) {
            pendingLogin = null
            _state.value = AuthState()
        }
    }

    fun cancelAddAccount() {
        if (!_state.value.busy) {
            pendingLogin = null
            _state.value = AuthState()
        }
    }

    fun consumeAuthentication() {
        _state.value = _state.value.copy(authenticated = false)
    }

    fun toggleMode() {
        if (!_state.value.busy) {
            pendingLogin = null
            // Builds a fresh state with only the mode flipped, dropping any error or challenge.
            _state.value = AuthState(register = !_state.value.register)
        }
    }

    fun clearError() {
        _state.value = _state.value.copy(error = null)
    }

    fun backToCredentials() {
        if (!_state.value.busy) {
            pendingLogin = null
            _state.value = AuthState()
        }
    }

    fun submit(
        account: String,
        password: String,
        rememberPassword: Boolean,
        referralCode: String? = null,
    ) {
        // Only the account is trimmed; the password is used exactly as typed.
        val credential = account.trim()
        // Captured once, so the checks and the launched call use the same mode.
        val registering = _state.value.register
        if (credential.isBlank()) {
            _state.value = _state.value.copy(
                error = if (registering) "请输入手机号" else "请输入手机号、用户ID或用户名",
            )
            return
        }
        // Registration accepts only digits with an optional leading '+'
        if (registering && !Regex("^\\+?[0-9]+$").matches(credential)) {
            _state.value = _state.value.copy(error = "手机号仅支持可选开头的 + 和数字")
            return
        }
        if (password.isEmpty()) {
            _state.value = _state.value.copy(error = "请输入密码")
            return
        }
        viewModelScope.launch {
            pendingLogin = null
            // Clears any earlier challenge and success flag so they cannot outlive a new attempt.
            _state.value = _state.value.copy(busy = true, error = null, authenticated = false, challenge = null)
            runCatching {
                if (registering) {
                    repository.register(credential, password, referralCode)
                    // Registration never yields a challenge, so null here means signed in
                    // directly.
                    null
                } else {
                    repository.login(credential, password, rememberPassword)
                }
            }.onSuccess { challenge ->
                pendingLogin = challenge?.let { PendingLogin(credential, password, rememberPassword) }
                _state.value = _state.value.copy(challenge = challenge, authenticated = challenge == null)
            }.onFailure {
                // The challenge is still null from the reset above, so the credential form shows
                // with the error.
                _state.value = _state.value.copy(error = it.userMessage())
            }
            // Runs after either outcome because runCatching absorbs the exception.
            _state.value = _state.value.copy(busy = false)
        }
    }

    fun verifyTwoFactor(code: String) {
        // Does nothing unless a login is waiting on a challenge.
        val challenge = _state.value.challenge ?: return
        val login = pendingLogin ?: return
        // The code must be exactly six ASCII digits: "123456" passes, while "12345" or "12a456" is
        // rejected before any request.
        if (code.length != 6 || code.any { it !in '0'..'9' }) {
            _state.value = _state.value.copy(error = "请输入 6 位数字验证码")
            return
        }
        viewModelScope.launch {
            _state.value = _state.value.copy(busy = true, error = null)
            runCatching {
                repository.verifyTwoFactor(
                    challengeToken = challenge.challengeToken,
                    code = code,
                    username = login.username,
                    password = login.password,
                    rememberPassword = login.rememberPassword,
                )
            }.onSuccess {
                pendingLogin = null
                // A fresh state drops the challenge and mode, keeping only the success flag.
                _state.value = AuthState(authenticated = true)
            }.onFailure {
                // The challenge and pendingLogin stay, so another code can be tried.
                _state.value = _state.value.copy(error = it.userMessage())
            }
            _state.value = _state.value.copy(busy = false)
        }
    }

    fun logout() {
        // Not guarded by busy; the state is reset only after repository.logout returns.
        viewModelScope.launch {
            pendingLogin = null
            repository.logout()
            _state.value = AuthState()
        }
    }
}
