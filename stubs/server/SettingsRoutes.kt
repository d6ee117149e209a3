// Stand-in of the chat backend, which can't be had here: the caller's privacy settings, blocked
// users and the user search they are found through, two-factor setup, enable and disable, password
// change and deactivation, as the privacy and security screen and the "me" tab call them.
package com.telvania.chat.stub.server

import com.google.common.io.BaseEncoding
import com.google.gson.JsonObject
import com.telvania.chat.data.api.BlockedUser
import com.telvania.chat.data.api.ChangePasswordRequest
import com.telvania.chat.data.api.DeactivateRequest
import com.telvania.chat.data.api.DisableTwoFactorRequest
import com.telvania.chat.data.api.ItemsResponse
import com.telvania.chat.data.api.OkResponse
import com.telvania.chat.data.api.PasswordConfirmationRequest
import com.telvania.chat.data.api.PrivacySettings
import com.telvania.chat.data.api.SecurityStatus
import com.telvania.chat.data.api.TwoFactorCodeRequest
import com.telvania.chat.data.api.TwoFactorSetupResponse
import java.net.URLEncoder
import java.security.SecureRandom
import java.time.Instant

/** Each user's privacy settings, blocks and not yet enabled two-factor secret, by user id. */
class SettingsState {
    val privacy = HashMap<String, PrivacySettings>()
    /** The users each user blocked: the blocked user's id to the time of the block, oldest first. */
    val blocks = HashMap<String, LinkedHashMap<String, Instant>>()
    val pendingTwoFactorSecrets = HashMap<String, String>()

    fun clear() {
        privacy.clear()
        blocks.clear()
        pendingTwoFactorSecrets.clear()
    }

    fun privacyOf(userId: String): PrivacySettings = privacy[userId] ?: PrivacySettings()
}

private const val MIN_PASSWORD_LENGTH = 12
private val LEVELS = setOf("EVERYONE", "CONTACTS", "NOBODY")
private val FRIEND_REQUEST_POLICIES = setOf("EVERYONE", "SHARED_GROUP", "NOBODY")
private val random = SecureRandom()

fun Router.settingsRoutes() {
    get("/api/v1/me/privacy") { exchange -> exchange.backend.settings.privacyOf(exchange.session.userId) }

    // Only the fields the body names change; defaultAutoDeleteAfterSeconds may be named as null.
    patch("/api/v1/me/privacy") { exchange ->
        val backend = exchange.backend
        val me = exchange.session.userId
        val patch = exchange.body(JsonObject::class.java)
        val merged = backend.gson.toJsonTree(backend.settings.privacyOf(me)).asJsonObject
        for ((name, value) in patch.entrySet()) {
            if (name != "defaultAutoDeleteAfterSeconds" && (!merged.has(name) || value.isJsonNull)) throw badRequest()
            merged.add(name, value)
        }
        val settings = try {
            backend.gson.fromJson(merged, PrivacySettings::class.java)
        } catch (error: RuntimeException) {
            throw badRequest()
        }
        val levels = listOf(
            settings.lastSeenVisibility, settings.avatarVisibility, settings.bioVisibility,
            settings.forwardedMessagesVisibility, settings.callsVisibility, settings.groupsVisibility,
        )
        if (levels.any { it !in LEVELS } || settings.friendRequestPolicy !in FRIEND_REQUEST_POLICIES) throw badRequest()
        if ((settings.defaultAutoDeleteAfterSeconds ?: 1L) <= 0L) throw badRequest()
        backend.settings.privacy[me] = settings
        backend.record(me, "privacy.changed", mapOf("settings" to settings))
        settings
    }

    // Newest first.
    get("/api/v1/me/blocks") { exchange ->
        val backend = exchange.backend
        ItemsResponse(
            backend.settings.blocks[exchange.session.userId].orEmpty().entries.reversed().mapNotNull { (id, since) ->
                backend.users[id]?.let { BlockedUser(it.publicUser, since.toString()) }
            },
        )
    }

    put("/api/v1/me/blocks/{userId}") { exchange ->
        val backend = exchange.backend
        val me = exchange.session.userId
        val target = backend.users[exchange.param("userId")] ?: throw notFound("User not found")
        if (target.user.id == me) throw badRequest("You cannot block yourself")
        val blocked = backend.settings.blocks.getOrPut(me) { LinkedHashMap() }
        val since = blocked.getOrPut(target.user.id) { Instant.now() }
        backend.record(me, "blocks.changed", mapOf("userId" to target.user.id, "blocked" to true))
        BlockedUser(target.publicUser, since.toString())
    }

    delete("/api/v1/me/blocks/{userId}") { exchange ->
        val backend = exchange.backend
        val me = exchange.session.userId
        val id = exchange.param("userId")
        backend.settings.blocks[me]?.remove(id) ?: throw notFound("User not found")
        backend.record(me, "blocks.changed", mapOf("userId" to id, "blocked" to false))
        OkResponse(ok = true)
    }

    get("/api/v1/me/security") { exchange -> SecurityStatus(exchange.user.twoFactorSecret != null) }

    // A new secret waits here until a code from it enables two-factor.
    post("/api/v1/me/2fa/setup") { exchange ->
        val user = exchange.user
        user.requirePassword(exchange.body(PasswordConfirmationRequest::class.java).password)
        if (user.twoFactorSecret != null) throw conflict("Two-factor authentication is already enabled")
        val secret = BaseEncoding.base32().omitPadding().encode(ByteArray(20).also(random::nextBytes))
        exchange.backend.settings.pendingTwoFactorSecrets[user.user.id] = secret
        val label = URLEncoder.encode(user.user.username, "UTF-8").replace("+", "%20")
        TwoFactorSetupResponse(secret, "otpauth://totp/$label?secret=$secret&digits=6&period=30")
    }

    post("/api/v1/me/2fa/enable") { exchange ->
        val user = exchange.user
        val code: String? = exchange.body(TwoFactorCodeRequest::class.java).code
        val secret = exchange.backend.settings.pendingTwoFactorSecrets[user.user.id]
            ?: throw badRequest("Set up two-factor authentication first")
        user.lastTotpStep = user.acceptCode(secret, code)
        user.twoFactorSecret = secret
        exchange.backend.settings.pendingTwoFactorSecrets.remove(user.user.id)
        SecurityStatus(twoFactorEnabled = true)
    }

    post("/api/v1/me/2fa/disable") { exchange ->
        val user = exchange.user
        val body = exchange.body(DisableTwoFactorRequest::class.java)
        user.requirePassword(body.password)
        val secret = user.twoFactorSecret ?: throw badRequest("Two-factor authentication is not enabled")
        user.lastTotpStep = user.acceptCode(secret, body.code)
        user.twoFactorSecret = null
        OkResponse(ok = true)
    }

    // The caller's other devices are signed out.
    post("/api/v1/me/password") { exchange ->
        val backend = exchange.backend
        val session = exchange.session
        val user = exchange.user
        val body = exchange.body(ChangePasswordRequest::class.java)
        val oldPassword: String? = body.oldPassword
        val newPassword: String? = body.newPassword
        if (oldPassword == null || !Secrets.verifyPassword(oldPassword, user.passwordHash)) {
            throw badRequest("Current password is incorrect")
        }
        if (newPassword == null || newPassword.length < MIN_PASSWORD_LENGTH) throw badRequest("Password is too short")
        user.passwordHash = Secrets.hashPassword(newPassword)
        backend.sessions.values
            .filter { it.userId == user.user.id && it.familyId != session.familyId && it.revokedAt == null }
            .forEach(backend::revoke)
        OkResponse(ok = true)
    }

    // The account stops being active and every session of it ends.
    post("/api/v1/me/deactivate") { exchange ->
        val backend = exchange.backend
        val user = exchange.user
        user.requirePassword(exchange.body(DeactivateRequest::class.java).password)
        user.user = user.user.copy(status = "DEACTIVATED")
        backend.sessions.values.filter { it.userId == user.user.id && it.revokedAt == null }.forEach(backend::revoke)
        OkResponse(ok = true)
    }
}

private fun UserRecord.requirePassword(password: String?) {
    if (password == null || !Secrets.verifyPassword(password, passwordHash)) throw badRequest("Password is incorrect")
}

/** The TOTP step of a code from [secret] that was not used yet, or a 400. */
private fun UserRecord.acceptCode(secret: String, code: String?): Long =
    code?.let { Totp.matchingStep(secret, it) }?.takeIf { it > lastTotpStep }
        ?: throw badRequest("The verification code is invalid or has already been used")
