/*
 * Derives a 256-bit PBKDF2-HMAC-SHA256 verifier from a six-digit PIN and a random 16-byte salt.
 * Re-deriving with the same salt and iteration count gives the same bytes for the same PIN.
 */
package com.telvania.chat.security

import java.security.SecureRandom

import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

internal object PinHasher {
    internal const val PBKDF2_ITERATIONS = 210_000
    private const val VERIFIER_BITS = 256
    private const val SALT_BYTES = 16
    private val random = SecureRandom()

    fun newSalt(): ByteArray = ByteArray(SALT_BYTES).also(random::nextBytes)

    fun derive(
        pin: String,
        salt: ByteArray,
        iterations: Int = PBKDF2_ITERATIONS,
    ): ByteArray {
        // Throws IllegalArgumentException for a PIN that fails PinRules, an empty salt, or a
        // non-positive iteration count.
        require(PinRules.isValid(pin) && salt.isNotEmpty() && iterations > 0)
        val chars = pin.toCharArray()
        val spec = PBEKeySpec(chars, salt, iterations, VERIFIER_BITS)
        // PBEKeySpec keeps its own copy of the chars, so the local array can be wiped at once.
        // clearPassword then wipes that copy once derivation finishes or fails.
        chars.fill('\u0000')
        return try {
            SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
        } finally {
            spec.clearPassword()
        }
    }
}
