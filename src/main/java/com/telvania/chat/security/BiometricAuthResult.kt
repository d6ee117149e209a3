/*
 * Outcome of a biometric prompt: success, cancellation, or failure with a message.
 */
package com.telvania.chat.security

sealed interface BiometricAuthResult {
    data object Success : BiometricAuthResult
    data object Cancelled : BiometricAuthResult
    data class Failure(val message: String) : BiometricAuthResult
}
