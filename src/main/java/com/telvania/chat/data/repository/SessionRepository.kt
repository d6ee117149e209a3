/*
 * Handles sign-in, registration, two-factor completion, account switching, logout and profile or
 * verification requests against ApiService, keeping TokenStore and CredentialsStore in step with
 * the server. Every successful authentication response passes through saveAuthenticatedSession,
 * which rejects it unless the tokens and user id are present, then resets the active session
 * before storing it. resetActiveSession resets calls and meetings, stops the realtime client and
 * wipes the local chat tables, so one account's data is not left behind for the next. Calls that
 * return an updated User write it back to the store.
 */
package com.telvania.chat.data.repository

import android.content.Context
import android.net.Uri
import com.telvania.chat.call.CallManager
import com.telvania.chat.data.api.AccountVerification
import com.telvania.chat.data.api.ApiService
import com.telvania.chat.data.api.AuthResponse
import com.telvania.chat.data.api.ChangePasswordRequest
import com.telvania.chat.data.api.DeactivateRequest
import com.telvania.chat.data.api.DeviceSession
import com.telvania.chat.data.api.LoginRecord
import com.telvania.chat.data.api.LoginRequest
import com.telvania.chat.data.api.PersonalVerificationRequest
import com.telvania.chat.data.api.RealtimeClient
import com.telvania.chat.data.api.RegisterRequest
import com.telvania.chat.data.api.TwoFactorChallenge
import com.telvania.chat.data.api.TwoFactorVerifyRequest
import com.telvania.chat.data.api.UpdateProfileRequest
import com.telvania.chat.data.api.User
import com.telvania.chat.data.local.ChatDao
import com.telvania.chat.data.local.CredentialsStore
import com.telvania.chat.data.local.RememberedCredentials
import com.telvania.chat.data.local.TokenStore
import com.telvania.chat.meeting.MeetingManager
import com.telvania.chat.security.AppLockManager
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

@Singleton
class SessionRepository @Inject constructor(
    @ApplicationContext private val context: Context,
    private val api: ApiService,
    private val store: TokenStore,
    private val dao: ChatDao,
    private val realtime: RealtimeClient,
    private val calls: CallManager,
    private val meetings: MeetingManager,
    private val appLock: AppLockManager,
    private val credentialsStore: CredentialsStore,
) {
    /**
     * Both flows read straight from TokenStore, so they update whenever saveUser, save,
     * switchAccount or a removal changes the store.
     */
    val user: Flow<User?> = store.user
    val accounts: Flow<List<User>> = store.users

    /**
     * Returns a challenge when the server asks for a second factor, and null once the session is
     * saved. When a challenge is returned, nothing is stored and remembered credentials are left
     * unchanged, so the caller must follow up with verifyTwoFactor.
     */
    suspend fun login(
        username: String,
        password: String,
        rememberPassword: Boolean,
    ): TwoFactorChallenge? {
        val normalizedUsername = username.trim()
        val response = api.login(LoginRequest(normalizedUsername, password))
        // A missing or blank challenge token fails with an error, while a missing expiry becomes
        // an empty string.
        if (response.twoFactorRequired) {
            return TwoFactorChallenge(
                response.challengeToken
                    ?.takeIf(String::isNotBlank)
                    ?: error("二次验证响应无效，请重新登录"),
                response.expiresAt.orEmpty(),
            )
        }

        val user = response.user ?: error("登录响应无效，请稍后重试")
        // Missing tokens become empty strings here, so saveAuthenticatedSession rejects them
        // through its require check rather than failing on a null.
        val session = AuthResponse(
            response.accessToken.orEmpty(),
            response.refreshToken.orEmpty(),
            response.accessTokenExpiresAt.orEmpty(),
            user,
        )
        saveAuthenticatedSession(session)
        // The username is stored in trimmed form. Declining to remember clears any credentials
        // saved earlier.
        if (rememberPassword) credentialsStore.save(normalizedUsername, password) else credentialsStore.clear()
        return null
    }

    suspend fun register(
        phone: String,
        password: String,
        referralCode: String? = null,
    ) {
        val normalizedPhone = phone.trim()
        // A referral code of only spaces is trimmed to empty and sent as null.
        val normalizedReferral = referralCode?.trim()?.takeIf(String::isNotEmpty)
        val response = api.register(
            RegisterRequest(
                phone = normalizedPhone,
                password = password,
                referralCode = normalizedReferral,
            ),
        )
        saveAuthenticatedSession(response)
        // Registration always remembers the credentials, whatever the user chose at login.
        credentialsStore.save(normalizedPhone, password)
    }

    /**
     * The username and password are passed back in from the login attempt, since only they, and
     * not the verify response, are used for remembering. The username is trimmed as login trims
     * it, so both stored forms match.
     */
    suspend fun verifyTwoFactor(
        challengeToken: String,
        code: String,
        username: String,
        password: String,
        rememberPassword: Boolean,
    ) {
        val session = api.verifyTwoFactor(
            TwoFactorVerifyRequest(challengeToken, code),
        )
        saveAuthenticatedSession(session)
        if (rememberPassword) credentialsStore.save(username.trim(), password) else credentialsStore.clear()
    }

    suspend fun logout() {
        // The id is read before resetActiveSession, so the right account can still be removed
        // afterwards.
        val currentUserId = store.currentUser()?.id
        // Server-side logout is best effort; local state is cleared regardless.
        runCatching { api.logout() }
        resetActiveSession()
        appLock.clearForLogout()
        if (currentUserId != null) {
            // Only the current account is removed. If no user is known, the whole store is cleared
            // instead.
            store.removeCurrentAccount(currentUserId)
        } else {
            store.clear()
        }
    }

    suspend fun switchAccount(userId: String) {
        val current = store.currentUser()
        // Switching to the account already in use does nothing and keeps local data.
        if (current?.id == userId) return
        val users = store.users.first()
        // The id is checked first, so an unknown account does not wipe local data. If
        // store.switchAccount still returns false, the data has already been cleared when the
        // error is raised.
        require(users.any { it.id == userId }) { "账号已不存在，请重新登录" }
        resetActiveSession()
        if (!store.switchAccount(userId)) error("账号已不存在，请重新登录")
    }

    suspend fun invalidateSession(userId: String, refreshToken: String) {
        val current = store.currentSession() ?: return
        // Acts only when both the user id and the refresh token match the current session. A stale
        // token or another account's token is ignored.
        if (current.user.id != userId || current.refreshToken != refreshToken) return
        resetActiveSession()
        store.removeCurrentAccount(userId, refreshToken)
    }

    suspend fun refreshProfile(): User = api.me().also { store.saveUser(it) }

    suspend fun updateProfile(displayName: String, bio: String): User {
        // The check runs on the untrimmed name, but a blank name fails either way. The bio may be
        // empty.
        require(displayName.isNotBlank()) { "显示名称不能为空" }
        return api.updateProfile(
            UpdateProfileRequest(
                displayName.trim(),
                bio.trim(),
            ),
        ).also { store.saveUser(it) }
    }

    /**
     * Runs on Dispatchers.IO because the content resolver reads the whole image into memory.
     */
    suspend fun uploadAvatar(uri: Uri): User = withContext(Dispatchers.IO) {
        val mimeType = context.contentResolver.getType(uri).orEmpty()
        // An unknown MIME type becomes an empty string and fails this check.
        require(mimeType in setOf("image/jpeg", "image/png", "image/webp")) { "头像仅支持 JPEG、PNG 或 WebP" }
        val input = context.contentResolver.openInputStream(uri) ?: error("无法读取头像")
        val bytes = input.use { it.readBytes() }
        // The limit is 2 × 1024 × 1024 = 2,097,152 bytes, and an empty file is rejected.
        require(bytes.isNotEmpty() && bytes.size <= 2 * 1024 * 1024) { "头像不能超过 2 MB" }
        val extension = when (mimeType) {
            "image/png" -> "png"
            "image/webp" -> "webp"
            else -> "jpg"
        }
        val part = MultipartBody.Part.createFormData(
            "file",
            "avatar.$extension",
            bytes.toRequestBody(mimeType.toMediaType()),
        )
        api.uploadAvatar(part).also { store.saveUser(it) }
    }

    suspend fun accountVerification(): AccountVerification = api.accountVerification()

    suspend fun verifyPersonal(
        realName: String,
        phoneNumber: String,
        idCardNumber: String,
    ): AccountVerification {
        val normalizedName = realName.trim()
        val normalizedPhone = phoneNumber.trim()
        // Upper-casing lets a trailing lowercase x pass the check below.
        val normalizedIdCard = idCardNumber.trim().uppercase()
        require(normalizedName.length in 2..60) { "请输入真实姓名" }
        // The phone must be 11 digits starting with 1, and the ID 17 digits followed by a digit or
        // X.
        require(normalizedPhone.matches(Regex("^1\\d{10}$"))) { "请输入有效的 11 位手机号" }
        require(normalizedIdCard.matches(Regex("^\\d{17}[\\dX]$"))) { "请输入有效的 18 位身份证号" }
        // The profile is refreshed after success so the stored user picks up the new state. If
        // that refresh throws, the exception reaches the caller even though verification went
        // through.
        return api.verifyPersonal(
            PersonalVerificationRequest(
                normalizedName,
                normalizedPhone,
                normalizedIdCard,
            ),
        ).also { refreshProfile() }
    }

    suspend fun verifyEnterprise(
        enterpriseName: String,
        enterpriseCode: String,
        license: Uri,
    ): AccountVerification = withContext(Dispatchers.IO) {
        val normalizedName = enterpriseName.trim()
        val normalizedCode = enterpriseCode.trim()
        require(normalizedName.isNotEmpty()) { "请输入企业名称" }
        require(normalizedCode.isNotEmpty()) { "请输入企业代码" }
        val mimeType = context.contentResolver.getType(license).orEmpty()
        require(mimeType in setOf("image/jpeg", "image/png", "image/webp")) { "营业执照仅支持 JPEG、PNG 或 WebP" }
        val input = context.contentResolver.openInputStream(license) ?: error("无法读取营业执照")
        val bytes = input.use { it.readBytes() }
        // The limit is 8 × 1024 × 1024 = 8,388,608 bytes. The name and code are sent as separate
        // text/plain parts alongside the file.
        require(bytes.isNotEmpty() && bytes.size <= 8 * 1024 * 1024) { "营业执照不能超过 8 MB" }
        val extension = when (mimeType) {
            "image/png" -> "png"
            "image/webp" -> "webp"
            else -> "jpg"
        }
        val file = MultipartBody.Part.createFormData(
            "file",
            "business-license.$extension",
            bytes.toRequestBody(mimeType.toMediaType()),
        )
        api.verifyEnterprise(
            normalizedName.toRequestBody("text/plain".toMediaType()),
            normalizedCode.toRequestBody("text/plain".toMediaType()),
            file,
        ).also { refreshProfile() }
    }

    suspend fun changePassword(oldPassword: String, newPassword: String) {
        // The length is checked only on the client side, before any request is made.
        require(newPassword.length >= 12) { "新密码至少需要 12 位" }
        require(oldPassword != newPassword) { "新密码不能与旧密码相同" }
        api.changePassword(ChangePasswordRequest(oldPassword, newPassword))
        val currentUsername = store.currentUser()?.username
        // The remembered password is updated only once the server call has returned, and only
        // under the current username.
        if (currentUsername != null) credentialsStore.updatePassword(currentUsername, newPassword)
    }

    suspend fun devices(): List<DeviceSession> = api.devices().items

    suspend fun revokeDevice(familyId: String) {
        api.revokeDevice(familyId)
    }

    suspend fun loginRecords(): List<LoginRecord> = api.loginRecords().items

    /**
     * Local state is wiped only after api.deactivate returns. If that call throws, nothing is
     * cleared. store.clear drops every stored account, not just the current one, and remembered
     * credentials are cleared too.
     */
    suspend fun deactivate(password: String) {
        require(password.isNotEmpty()) { "请输入密码确认注销" }
        api.deactivate(DeactivateRequest(password))
        calls.reset()
        meetings.reset()
        realtime.stop()
        appLock.clearForLogout()
        clearLocal()
        store.clear()
        credentialsStore.clear()
    }

    suspend fun currentUser(): User? = store.currentUser()

    fun rememberedCredentials(): RememberedCredentials? = credentialsStore.read()

    private suspend fun saveAuthenticatedSession(response: AuthResponse) {
        // Blank tokens or a blank user id fail here, before anything local changes.
        require(
            response.accessToken.isNotBlank() &&
                response.refreshToken.isNotBlank() &&
                response.user.id.isNotBlank(),
        ) { "认证响应无效，请稍后重试" }
        // The previous session's data is cleared before the new session is saved, so the new
        // account never sees old messages.
        resetActiveSession()
        store.save(response)
    }

    private suspend fun resetActiveSession() {
        calls.reset()
        meetings.reset()
        // Calls and meetings are reset before the realtime client stops, and the local database is
        // cleared last.
        realtime.stop()
        clearLocal()
    }

    private suspend fun clearLocal() {
        // Messages, conversations, sync states, event sync and delivery acks are cleared one by
        // one in this order. If a step fails, the steps after it are skipped.
        dao.clearAllMessages()
        dao.clearConversations()
        dao.clearMegaSyncStates()
        dao.clearEventSync()
        dao.clearDeliveryAcks()
    }
}
