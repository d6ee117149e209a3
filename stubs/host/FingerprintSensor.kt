// Stand-in of the device's fingerprint sensor, which a JVM under Robolectric lacks: a Robolectric
// shadow of the system BiometricPrompt that keeps the prompt the app shows, with its crypto object,
// until the host answers it as a person at the sensor would: a finger that matches (the prompt's
// callback gets a strong biometric result carrying the same crypto object) or a dismissed prompt.
// Tests register it with @Config(shadows = [FingerprintSensor::class]) and call enroll() first, so
// that BiometricManager reports a strong biometric enrolled.
package com.telvania.chat.stub.host

import android.content.Context
import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import android.os.CancellationSignal
import java.util.concurrent.Executor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.Resetter
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager

@Implements(BiometricPrompt::class, minSdk = 28)
class FingerprintSensor {
    private class Prompt(
        val crypto: BiometricPrompt.CryptoObject?,
        val executor: Executor,
        val callback: BiometricPrompt.AuthenticationCallback,
    )

    @Implementation
    protected fun authenticate(
        crypto: BiometricPrompt.CryptoObject,
        cancel: CancellationSignal,
        executor: Executor,
        callback: BiometricPrompt.AuthenticationCallback,
    ) = show(Prompt(crypto, executor, callback), cancel)

    @Implementation
    protected fun authenticate(cancel: CancellationSignal, executor: Executor, callback: BiometricPrompt.AuthenticationCallback) =
        show(Prompt(null, executor, callback), cancel)

    private fun show(prompt: Prompt, cancel: CancellationSignal) {
        showing = prompt
        // The app dismissing its prompt takes it off the screen.
        cancel.setOnCancelListener { if (showing === prompt) showing = null }
    }

    companion object {
        @Volatile
        private var showing: Prompt? = null

        /** Whether a prompt waits for a finger. */
        val promptShowing: Boolean get() = showing != null

        /** A strong biometric is enrolled on the device. */
        fun enroll(context: Context) {
            Shadow.extract<ShadowBiometricManager>(context.getSystemService(BiometricManager::class.java)).apply {
                setCanAuthenticate(true)
                setAuthenticatorType(BiometricManager.Authenticators.BIOMETRIC_STRONG)
            }
        }

        /** An enrolled finger on the sensor: the prompt succeeds with its crypto object. */
        fun touch() {
            val prompt = take()
            val result = BiometricPrompt.AuthenticationResult(prompt.crypto, BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC)
            prompt.executor.execute { prompt.callback.onAuthenticationSucceeded(result) }
        }

        /** The person closes the prompt. */
        fun dismiss() {
            val prompt = take()
            prompt.executor.execute {
                prompt.callback.onAuthenticationError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Cancelled")
            }
        }

        private fun take(): Prompt = showing?.also { showing = null } ?: throw IllegalStateException("No prompt is showing")

        @Resetter
        @JvmStatic
        fun reset() {
            showing = null
        }
    }
}
