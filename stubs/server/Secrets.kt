// Stand-in of the chat backend, which can't be had here: password hashes, opaque tokens and the
// time-based one-time codes (RFC 6238) of two-factor sign-in.
package com.telvania.chat.stub.server

import com.google.common.io.BaseEncoding
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Mac
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

object Secrets {
    private val random = SecureRandom()
    private const val ITERATIONS = 10_000

    /** A random URL-safe token of 32 bytes. */
    fun newToken(): String = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes(32))

    /** A random code of capitals and digits, without the look-alikes I, O, 0 and 1. */
    fun newCode(length: Int): String {
        val alphabet = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
        return (1..length).map { alphabet[random.nextInt(alphabet.length)] }.joinToString("")
    }

    /** PBKDF2 with a random salt, kept as "salt:hash" in base64. */
    fun hashPassword(password: String): String {
        val salt = bytes(16)
        return Base64.getEncoder().encodeToString(salt) + ":" + Base64.getEncoder().encodeToString(pbkdf2(password, salt))
    }

    fun verifyPassword(password: String, stored: String): Boolean {
        val (salt, hash) = stored.split(':').map { Base64.getDecoder().decode(it) }
        return MessageDigest.isEqual(pbkdf2(password, salt), hash)
    }

    private fun pbkdf2(password: String, salt: ByteArray): ByteArray =
        SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
            .generateSecret(PBEKeySpec(password.toCharArray(), salt, ITERATIONS, 256))
            .encoded

    private fun bytes(size: Int) = ByteArray(size).also(random::nextBytes)
}

/** Six-digit codes of HMAC-SHA1 over 30-second steps, from a base32 secret as otpauth URIs carry it. */
object Totp {
    const val STEP_MILLIS = 30_000L

    fun step(nowMillis: Long = System.currentTimeMillis()): Long = nowMillis / STEP_MILLIS

    /** The code of the current step, as an authenticator app shows it. */
    fun code(secret: String): String = code(secret, step())

    fun code(secret: String, step: Long): String {
        val key = BaseEncoding.base32().omitPadding().decode(secret.uppercase().replace(" ", "").trimEnd('='))
        val mac = Mac.getInstance("HmacSHA1").apply { init(SecretKeySpec(key, "HmacSHA1")) }
        val hash = mac.doFinal(ByteBuffer.allocate(8).putLong(step).array())
        val offset = hash.last().toInt() and 0x0f
        val binary = ((hash[offset].toInt() and 0x7f) shl 24) or
            ((hash[offset + 1].toInt() and 0xff) shl 16) or
            ((hash[offset + 2].toInt() and 0xff) shl 8) or
            (hash[offset + 3].toInt() and 0xff)
        return (binary % 1_000_000).toString().padStart(6, '0')
    }

    /**
     * The step that the code matches, within one step of clock drift either way, or null. A caller
     * accepts each step once, so a code can't be used twice.
     */
    fun matchingStep(secret: String, code: String, nowMillis: Long = System.currentTimeMillis()): Long? {
        val now = step(nowMillis)
        return (now - 1..now + 1).firstOrNull { MessageDigest.isEqual(code(secret, it).toByteArray(), code.toByteArray()) }
    }
}
