/*
 * Holds the profile screen's state: it mirrors the session repository's user and account flows and
 * keeps one mutable ProfileState that every action writes into. Update calls are passed straight
 * to the update manager. Profile, password, device, account and verification operations all go
 * through action, which sets busy, runs the repository call, and then records either a notice or
 * an error message. The UI shows these messages and then calls consumeMessages to clear them.
 */
package com.telvania.chat.ui.profile

import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.telvania.chat.data.repository.SessionRepository
import com.telvania.chat.update.AppUpdateManager
import com.telvania.chat.util.userMessage
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

@HiltViewModel
class ProfileViewModel @Inject constructor(private val repository: SessionRepository, private val updateManager: AppUpdateManager) : ViewModel() {
    /**
     * Eager sharing starts collecting as soon as the view model is created, so the value is
     * current before any UI subscribes; it stays null until the first emission.
     */
    val user = repository.user.stateIn(viewModelScope, SharingStarted.Eagerly, null)
    val accounts = repository.accounts.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    private val _state = MutableStateFlow(ProfileState())
    val state: StateFlow<ProfileState> = _state.asStateFlow()
    val updateState = updateManager.state
    val currentVersion = updateManager.currentVersionLabel
    fun checkForUpdates() = updateManager.checkForUpdates(true)
    fun downloadUpdate() = updateManager.downloadUpdate()
    fun installUpdate() = updateManager.installUpdate()
    fun retryUpdate() = updateManager.retry()

    fun refreshSecurity() {
        viewModelScope.launch {
            // Both requests run at the same time, and each result is wrapped in runCatching inside
            // its own async. A failure then becomes a Result value instead of cancelling the
            // sibling or the launching coroutine.
            val devices = async { runCatching { repository.devices() } }
            val records = async { runCatching { repository.loginRecords() } }
            // Devices are applied before records, so if both fail, the records error overwrites
            // the devices error.
            devices.await().onSuccess { value -> _state.value = _state.value.copy(devices = value) }.onFailure { error -> _state.value = _state.value.copy(error = error.userMessage()) }
            records.await().onSuccess { value -> _state.value = _state.value.copy(loginRecords = value) }.onFailure { error -> _state.value = _state.value.copy(error = error.userMessage()) }
        }
    }

    fun refreshVerification() {
        viewModelScope.launch {
            // verificationLoaded is set only on success, so after a failure it keeps its previous
            // value.
            runCatching { repository.accountVerification() }.onSuccess { verification -> _state.update { it.copy(verification = verification, verificationLoaded = true) } }.onFailure { error -> _state.update { it.copy(error = error.userMessage()) } }
        }
    }
    fun saveProfile(displayName: String, bio: String) { action("资料已保存") { repository.updateProfile(displayName, bio) } }
    fun uploadAvatar(uri: Uri) { action("头像已更新") { repository.uploadAvatar(uri) } }
    fun changePassword(old: String, new: String) { action("密码已修改，其他设备已退出") { repository.changePassword(old, new) } }
    /**
     * Passing true reloads devices and login records after a successful revoke, so the list
     * reflects the change.
     */
    fun revokeDevice(familyId: String) { action("设备会话已撤销", true) { repository.revokeDevice(familyId) } }
    /**
     * If the switch succeeds but the verification fetch throws, the error is shown instead of the
     * notice, even though the account has already switched.
     */
    fun switchAccount(userId: String) { action("已切换账号") { repository.switchAccount(userId); repository.accountVerification().also { verification -> _state.update { it.copy(verification = verification, verificationLoaded = true) } } } }
    fun verifyPersonal(realName: String, phoneNumber: String, idCardNumber: String) { action("个人认证已完成") { repository.verifyPersonal(realName, phoneNumber, idCardNumber).also { verification -> _state.update { it.copy(verification = verification, verificationLoaded = true) } } } }
    fun verifyEnterprise(enterpriseName: String, enterpriseCode: String, license: Uri) { action("企业认证已提交，请等待后台审核") { repository.verifyEnterprise(enterpriseName, enterpriseCode, license).also { verification -> _state.update { it.copy(verification = verification, verificationLoaded = true) } } } }
    fun deactivate(password: String) { action("账号已注销") { repository.deactivate(password) } }

    // Runs block while showing loading, then posts the notice (optionally refreshing security data) or the error.
    private fun action(notice: String, refresh: Boolean = false, block: suspend () -> Any?) {
        viewModelScope.launch {
            // Clears the previous error so it is not shown next to the new outcome; any earlier
            // notice is left in place.
            _state.value = _state.value.copy(busy = true, error = null)
            // refreshSecurity launches its own coroutine, so busy is cleared without waiting for
            // the refresh to finish.
            runCatching { block() }.onSuccess { _state.value = _state.value.copy(notice = notice); if (refresh) refreshSecurity() }.onFailure { error -> _state.value = _state.value.copy(error = error.userMessage()) }
            // This always runs, because runCatching has already caught any failure from the block.
            _state.value = _state.value.copy(busy = false)
        }
    }
    /**
     * Leaves busy and all loaded data unchanged.
     */
    fun consumeMessages() { _state.value = _state.value.copy(error = null, notice = null) }
}
