package com.telvania.chat.security

import android.content.Context
import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyPermanentlyInvalidatedException
import android.security.keystore.KeyProperties
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import com.telvania.chat.data.local.AppLockCredentials
import com.telvania.chat.data.local.AppLockStore
import dagger.hilt.android.qualifiers.ApplicationContext
import java.security.KeyStore
import java.security.MessageDigest
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

private const val BIOMETRIC_KEY_ALIAS = "ysm_app_lock_biometric"

/**
 * Holds the in-memory lock state for the whole app. Two revision counters let late biometric and
 * coroutine callbacks detect that a lock, clear or newer prompt has superseded them.
 */
@Singleton
class AppLockManager @Inject constructor(
    @ApplicationContext private val context: Context,
    private val store: AppLockStore
) {
    private val _state = MutableStateFlow(AppLockState())
    val state: StateFlow<AppLockState> = _state.asStateFlow()

    private val biometricManager = BiometricManager.from(context)
    /**
     * Main.immediate keeps store writes and their result callbacks on the same thread as the
     * prompt callbacks. SupervisorJob keeps one failed launch from cancelling later ones.
     */
    private val persistenceScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    // Bumped on every lock/clear and every prompt change so that stale callbacks are ignored.
    private var lockRevision = 0L
    private var promptRevision = 0L
    private var activePrompt: BiometricPrompt? = null
    private var activePromptCallback: ((BiometricAuthResult) -> Unit)? = null

    suspend fun refresh(lockImmediately: Boolean) {
        var snapshot = store.snapshot()
        var biometricAvailable = false
        if (
            snapshot.pinEnabled &&
            snapshot.biometricEnabled &&
            canAuthenticate() == BiometricManager.BIOMETRIC_SUCCESS
        ) {
            // A lookup that succeeds but finds no key disables biometrics for good. A lookup that
            // throws only leaves them unusable this time and keeps the stored setting.
            val keyResult = runCatching { existingBiometricKey() }
            val key = keyResult.getOrNull()
            if (keyResult.isSuccess && key == null) {
                store.setBiometricEnabled(false)
                snapshot = snapshot.copy(biometricEnabled = false)
            } else if (key != null) {
                // Initialising a cipher is a cheap probe of the key. Only permanent invalidation
                // deletes the key; other failures just mark biometrics unusable.
                biometricAvailable = runCatching { encryptionCipher(key) }
                    .fold(
                        onSuccess = { true },
                        onFailure = { throwable ->
                            if (throwable is KeyPermanentlyInvalidatedException) {
                                deleteBiometricKey()
                                store.setBiometricEnabled(false)
                                snapshot = snapshot.copy(biometricEnabled = false)
                            }
                            false
                        }
                    )
            }
        }
        _state.update {
            AppLockStateMachine.loaded(
                current = it,
                pinEnabled = snapshot.pinEnabled,
                biometricEnabled = snapshot.biometricEnabled,
                biometricUsable = biometricAvailable,
                lockImmediately = lockImmediately
            )
        }
    }

    fun refreshBiometricAvailability() {
        val current = _state.value
        // Only updates biometricUsable and persists nothing. A missing key counts as unusable here
        // without disabling the setting.
        if (!current.isReady || !current.pinEnabled) return
        if (current.biometricEnabled) {
            val available = canAuthenticate() == BiometricManager.BIOMETRIC_SUCCESS &&
                runCatching { encryptionCipher(existingBiometricKey() ?: error("Missing biometric key")) }.isSuccess
            _state.update { it.copy(biometricUsable = available) }
        }
    }

    fun lock() {
        lockRevision += 1
        cancelBiometricPrompt()
        _state.update(AppLockStateMachine::lock)
    }

    suspend fun enablePin(pin: String, confirmation: String): PinOperationResult {
        val snapshot = store.snapshot()
        if (snapshot.pinEnabled) return PinOperationResult.PIN_ALREADY_SET
        if (!PinRules.isValid(pin)) return PinOperationResult.INVALID_PIN
        if (pin != confirmation) return PinOperationResult.PIN_MISMATCH
        val salt = PinHasher.newSalt()
        val verifier = PinHasher.derive(pin, salt)
        // verify later re-derives with the stored count, so this number must equal the count the
        // two-argument derive used.
        store.savePin(salt, verifier, PinHasher.PBKDF2_ITERATIONS)
        // A fresh PIN always starts with biometrics off, even if a key is left over.
        _state.update { AppLockStateMachine.pinSaved(it, biometricEnabled = false) }
        return PinOperationResult.SUCCESS
    }

    suspend fun changePin(
        currentPin: String,
        newPin: String,
        confirmation: String
    ): PinOperationResult {
        val snapshot = store.snapshot()
        if (!snapshot.pinEnabled) return PinOperationResult.PIN_NOT_SET
        if (!verify(snapshot.credentials, currentPin)) return PinOperationResult.INCORRECT_CURRENT_PIN
        if (!PinRules.isValid(newPin)) return PinOperationResult.INVALID_PIN
        if (newPin != confirmation) return PinOperationResult.PIN_MISMATCH
        val salt = PinHasher.newSalt()
        val verifier = PinHasher.derive(newPin, salt)
        store.savePin(salt, verifier, PinHasher.PBKDF2_ITERATIONS)
        // The biometric key is not tied to the PIN, so a change keeps the current biometric
        // setting.
        _state.update { AppLockStateMachine.pinSaved(it, snapshot.biometricEnabled) }
        return PinOperationResult.SUCCESS
    }

    suspend fun disablePin(currentPin: String): PinOperationResult {
        val snapshot = store.snapshot()
        if (!snapshot.pinEnabled) return PinOperationResult.PIN_NOT_SET
        if (!verify(snapshot.credentials, currentPin)) return PinOperationResult.INCORRECT_CURRENT_PIN
        // Bumping the revision makes in-flight PIN unlocks and biometric enrollments fail their
        // revision checks.
        lockRevision += 1
        cancelBiometricPrompt()
        deleteBiometricKey()
        store.clear()
        _state.update { AppLockStateMachine.cleared() }
        return PinOperationResult.SUCCESS
    }

    suspend fun unlockWithPin(pin: String): Boolean {
        // Captured before the suspending store read and hash. A lock or clear during that time
        // makes the result stale.
        val requestLockRevision = lockRevision
        val snapshot = store.snapshot()
        if (!snapshot.pinEnabled || !verify(snapshot.credentials, pin)) return false
        if (requestLockRevision != lockRevision || !_state.value.isLocked) return false
        _state.update(AppLockStateMachine::unlock)
        // Reports what the state machine actually did rather than assuming the unlock took effect.
        return !_state.value.isLocked
    }

    suspend fun disableBiometric() {
        store.setBiometricEnabled(false)
        deleteBiometricKey()
        _state.update { it.copy(biometricEnabled = false, biometricUsable = false) }
    }

    fun authenticateBiometric(
        activity: FragmentActivity,
        purpose: BiometricPurpose,
        onResult: (BiometricAuthResult) -> Unit
    ) {
        // Only one prompt may be active. A second request gets Cancelled and the running prompt is
        // left alone.
        if (activePrompt != null) {
            onResult(BiometricAuthResult.Cancelled)
            return
        }
        val current = _state.value
        val allowed = when (purpose) {
            BiometricPurpose.UNLOCK ->
                current.isReady && current.isLocked && current.pinEnabled &&
                    current.biometricEnabled && current.biometricUsable
            BiometricPurpose.ENABLE ->
                current.isReady && !current.isLocked && current.pinEnabled
        }
        if (!allowed) {
            onResult(BiometricAuthResult.Failure("当前状态无法使用生物识别，请使用 PIN"))
            return
        }
        val capability = canAuthenticate()
        if (capability != BiometricManager.BIOMETRIC_SUCCESS) {
            onResult(BiometricAuthResult.Failure(capabilityMessage(capability)))
            return
        }

        val requestLockRevision = lockRevision
        // The pre-incremented value identifies this prompt. Any later increment by cancel or a new
        // prompt silences its callbacks.
        val requestPromptRevision = ++promptRevision
        val cipher = try {
            when (purpose) {
                BiometricPurpose.UNLOCK -> {
                    val key = existingBiometricKey()
                    if (key == null) {
                        // A missing key while biometrics are enabled is treated like an
                        // invalidated one, so the setting is turned off.
                        markBiometricKeyInvalid()
                        onResult(BiometricAuthResult.Failure("生物识别密钥已失效，请使用 PIN 解锁后重新开启"))
                        return
                    }
                    encryptionCipher(key)
                }
                // Enrollment reuses an existing valid key or creates one, and replaces a
                // permanently invalidated key.
                BiometricPurpose.ENABLE -> encryptionCipherForEnrollment()
            }
        } catch (_: KeyPermanentlyInvalidatedException) {
            markBiometricKeyInvalid()
            onResult(BiometricAuthResult.Failure("生物识别已变更，请使用 PIN，并重新开启生物识别"))
            return
        } catch (_: Exception) {
            onResult(BiometricAuthResult.Failure("无法准备生物识别，请使用 PIN"))
            return
        }

        // lateinit lets the callback refer to its own prompt for the identity check in
        // clearPromptReference.
        lateinit var prompt: BiometricPrompt
        prompt = BiometricPrompt(
            activity,
            ContextCompat.getMainExecutor(context),
            object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                    // Callbacks from a cancelled or replaced prompt are dropped.
                    // cancelBiometricPrompt has already delivered Cancelled for them.
                    if (requestPromptRevision != promptRevision) return
                    clearPromptReference(prompt)
                    val canceled = errorCode == BiometricPrompt.ERROR_USER_CANCELED ||
                        errorCode == BiometricPrompt.ERROR_NEGATIVE_BUTTON ||
                        errorCode == BiometricPrompt.ERROR_CANCELED
                    onResult(
                        if (canceled) BiometricAuthResult.Cancelled
                        else BiometricAuthResult.Failure(biometricErrorMessage(errorCode))
                    )
                }

                // A non-matching attempt leaves the prompt open for a retry, so only errors or
                // success end the request.
                override fun onAuthenticationFailed() = Unit

                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                    if (requestPromptRevision != promptRevision) return
                    clearPromptReference(prompt)
                    // The app was locked, unlocked or cleared while the prompt was showing, so the
                    // success no longer applies.
                    if (requestLockRevision != lockRevision) {
                        onResult(BiometricAuthResult.Cancelled)
                        return
                    }
                    try {
                        // Using the authorised cipher proves the auth-bound key was really
                        // unlocked. The ciphertext is discarded.
                        result.cryptoObject?.cipher?.doFinal(BIOMETRIC_CHALLENGE)
                            ?: error("Missing authorized cipher")
                    } catch (_: KeyPermanentlyInvalidatedException) {
                        markBiometricKeyInvalid()
                        onResult(BiometricAuthResult.Failure("生物识别密钥已失效，请使用 PIN"))
                        return
                    } catch (_: Exception) {
                        onResult(BiometricAuthResult.Failure("生物识别验证失败，请使用 PIN"))
                        return
                    }
                    when (purpose) {
                        BiometricPurpose.UNLOCK -> {
                            // Checked again because the state may have changed before this
                            // callback ran.
                            if (requestLockRevision != lockRevision || !_state.value.isLocked) {
                                onResult(BiometricAuthResult.Cancelled)
                            } else {
                                _state.update(AppLockStateMachine::unlock)
                                onResult(BiometricAuthResult.Success)
                            }
                        }
                        BiometricPurpose.ENABLE -> persistBiometricEnrollment(
                            requestLockRevision = requestLockRevision,
                            onResult = onResult
                        )
                    }
                }
            }
        )
        // Registered before authenticate so cancelBiometricPrompt can reach a prompt that is
        // already showing.
        activePrompt = prompt
        activePromptCallback = onResult

        try {
            val info = BiometricPrompt.PromptInfo.Builder()
                .setTitle(
                    when (purpose) {
                        BiometricPurpose.UNLOCK -> "解锁 KK商聊"
                        BiometricPurpose.ENABLE -> "验证并开启生物识别"
                    }
                )
                .setSubtitle("使用设备已登记的生物识别")
                .setNegativeButtonText("使用 PIN")
                .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG)
                .build()
            // The CryptoObject ties the authentication to this cipher. The key needs fresh
            // strong-biometric auth for every use.
            prompt.authenticate(info, BiometricPrompt.CryptoObject(cipher))
        } catch (_: Exception) {
            clearPromptReference(prompt)
            onResult(BiometricAuthResult.Failure("无法显示生物识别，请使用 PIN"))
        }
    }

    fun cancelBiometricPrompt() {
        // Bumped first so the ERROR_CANCELED callback triggered by cancelAuthentication is
        // ignored. The caller then gets exactly one Cancelled, from the line below.
        ++promptRevision
        val prompt = activePrompt
        val callback = activePromptCallback
        // Cleared before the callback runs, so the callback can start a new prompt.
        activePrompt = null
        activePromptCallback = null
        prompt?.cancelAuthentication()
        callback?.invoke(BiometricAuthResult.Cancelled)
    }

    suspend fun clearForLogout() {
        lockRevision += 1
        cancelBiometricPrompt()
        deleteBiometricKey()
        store.clear()
        _state.update { AppLockStateMachine.cleared() }
    }

    private fun verify(credentials: AppLockCredentials?, pin: String): Boolean {
        // A null record, a non-positive iteration count or a PIN that breaks the rules is rejected
        // without hashing.
        if (credentials == null || credentials.iterations <= 0 || !PinRules.isValid(pin)) {
            return false
        }
        // Malformed Base64 or a derive failure yields false instead of throwing.
        return runCatching {
            val salt = Base64.getDecoder().decode(credentials.salt)
            val expected = Base64.getDecoder().decode(credentials.verifier)
            val actual = PinHasher.derive(pin, salt, credentials.iterations)
            // Constant-time comparison. All three buffers are zeroed once the result is known.
            MessageDigest.isEqual(expected, actual).also {
                actual.fill(0)
                expected.fill(0)
                salt.fill(0)
            }
        }.getOrDefault(false)
    }

    private fun canAuthenticate(): Int = biometricManager.canAuthenticate(
        BiometricManager.Authenticators.BIOMETRIC_STRONG
    )

    private fun capabilityMessage(capability: Int): String = when (capability) {
        BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED ->
            "尚未登记生物识别，请先登记或使用 PIN"
        BiometricManager.BIOMETRIC_ERROR_SECURITY_UPDATE_REQUIRED ->
            "请先安装系统安全更新，或使用 PIN"
        BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE,
        BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE ->
            "当前设备无法使用强效生物识别，请使用 PIN"
        else -> "生物识别不可用，请使用 PIN"
    }

    private fun encryptionCipherForEnrollment(): Cipher {
        val cipher = try {
            encryptionCipher(existingBiometricKey() ?: generateBiometricKey())
        } catch (_: KeyPermanentlyInvalidatedException) {
            deleteBiometricKey()
            encryptionCipher(generateBiometricKey())
        }
        return cipher
    }

    /**
     * No IV is passed in encrypt mode, so the provider generates one. init throws
     * KeyPermanentlyInvalidatedException for an invalidated key.
     */
    private fun encryptionCipher(key: javax.crypto.SecretKey): Cipher = Cipher.getInstance(
        KeyProperties.KEY_ALGORITHM_AES + "/" +
            KeyProperties.BLOCK_MODE_GCM + "/" +
            KeyProperties.ENCRYPTION_PADDING_NONE
    ).also { it.init(Cipher.ENCRYPT_MODE, key) }

    private fun existingBiometricKey(): javax.crypto.SecretKey? {
        // The Android keystore must be loaded with null before entries can be read.
        val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        return keyStore.getKey(BIOMETRIC_KEY_ALIAS, null) as? javax.crypto.SecretKey
    }

    private fun generateBiometricKey(): javax.crypto.SecretKey {
        val spec = KeyGenParameterSpec.Builder(
            BIOMETRIC_KEY_ALIAS,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .setUserAuthenticationRequired(true)
            .setInvalidatedByBiometricEnrollment(true)
            .apply {
                // From API 30, a timeout of 0 with AUTH_BIOMETRIC_STRONG requires auth for each
                // operation. Before that, a validity of -1 gives the same per-use biometric
                // requirement.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    setUserAuthenticationParameters(
                        0,
                        KeyProperties.AUTH_BIOMETRIC_STRONG
                    )
                } else {
                    setUserAuthenticationValidityDurationSeconds(-1)
                }
            }
            .build()
        return KeyGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_AES,
            "AndroidKeyStore"
        ).run {
            init(spec)
            generateKey()
        }
    }

    /**
     * Memory state changes at once so the UI stops offering biometrics. The store write follows
     * asynchronously.
     */
    private fun markBiometricKeyInvalid() {
        deleteBiometricKey()
        _state.update { it.copy(biometricEnabled = false, biometricUsable = false) }
        persistenceScope.launch {
            store.setBiometricEnabled(false)
        }
    }

    private fun persistBiometricEnrollment(
        requestLockRevision: Long,
        onResult: (BiometricAuthResult) -> Unit
    ) {
        persistenceScope.launch {
            // A lock or clear after the prompt succeeded cancels the enrollment before anything is
            // written.
            if (requestLockRevision != lockRevision) {
                onResult(BiometricAuthResult.Cancelled)
                return@launch
            }
            try {
                store.setBiometricEnabled(true)
                // Follows pinEnabled so the state never shows biometrics on without a PIN.
                _state.update {
                    it.copy(
                        biometricEnabled = it.pinEnabled,
                        biometricUsable = it.pinEnabled
                    )
                }
                onResult(BiometricAuthResult.Success)
            } catch (_: Exception) {
                onResult(BiometricAuthResult.Failure("无法保存生物识别设置，请重试"))
            }
        }
    }

    private fun deleteBiometricKey() {
        // Failures are ignored, including a missing alias.
        runCatching {
            val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
            keyStore.deleteEntry(BIOMETRIC_KEY_ALIAS)
        }
    }

    private fun clearPromptReference(prompt: BiometricPrompt) {
        // Identity check so a stale prompt cannot clear the reference to a newer prompt.
        if (activePrompt === prompt) {
            activePrompt = null
            activePromptCallback = null
        }
    }

    private companion object {
        // Encrypted with the authorized cipher to prove the biometric-bound key was actually unlocked.
        private val BIOMETRIC_CHALLENGE =
            "YSM app-lock biometric authorization".toByteArray(Charsets.UTF_8)
    }
}

/**
 * Maps BiometricPrompt error codes to user-facing messages.
 * Turns BiometricPrompt error codes into Chinese messages, most of which point the user to the
 * PIN. Unknown codes get a generic failure message.
 */
fun biometricErrorMessage(errorCode: Int): String = when (errorCode) {
    BiometricPrompt.ERROR_HW_UNAVAILABLE, BiometricPrompt.ERROR_HW_NOT_PRESENT -> "设备生物识别不可用，请使用 PIN"
    BiometricPrompt.ERROR_UNABLE_TO_PROCESS -> "无法处理生物识别，请重试或使用 PIN"
    BiometricPrompt.ERROR_TIMEOUT -> "生物识别验证超时，请重试或使用 PIN"
    BiometricPrompt.ERROR_NO_SPACE -> "设备存储空间不足，无法完成生物识别"
    BiometricPrompt.ERROR_LOCKOUT, BiometricPrompt.ERROR_LOCKOUT_PERMANENT -> "生物识别已锁定，请使用 PIN"
    BiometricPrompt.ERROR_NO_BIOMETRICS -> "设备未登记生物识别，请使用 PIN"
    BiometricPrompt.ERROR_NO_DEVICE_CREDENTIAL -> "未设置设备锁屏凭据，请使用 PIN"
    BiometricPrompt.ERROR_SECURITY_UPDATE_REQUIRED -> "请先完成设备安全更新，再使用生物识别"
    else -> "生物识别失败，请使用 PIN"
}
