// Stand-in of the chat backend, which can't be had here: sign-in, registration, two-factor, token
// refresh and sign-out, the signed-in user and client config, as ApiService and RefreshApi call
// them.
package com.telvania.chat.stub.server

import com.telvania.chat.data.api.ClientConfig
import com.telvania.chat.data.api.LoginRequest
import com.telvania.chat.data.api.LoginResponse
import com.telvania.chat.data.api.OkResponse
import com.telvania.chat.data.api.RefreshRequest
import com.telvania.chat.data.api.RegisterRequest
import com.telvania.chat.data.api.TwoFactorVerifyRequest
import java.time.Instant

/**
 * Registers the sign-in routes, which read and change state on exchange.backend. Login looks the
 * account up by username, phone or public id, and records failed password attempts against a known
 * account. A user with a two-factor secret gets a challenge token that expires after
 * challengeLifetime; any other user gets a session at once. The 2fa/verify route redeems that
 * token once, and only with a TOTP step later than the user's last accepted one. Register, refresh
 * and logout open, rotate or revoke sessions through the Backend.
 */
fun Router.authRoutes() {
    post("/api/v1/auth/login") { exchange ->
        val body = exchange.body(LoginRequest::class.java)
        val account: String? = body.username
        val password: String? = body.password
        val requestedDevice: String? = body.deviceName
        val deviceName = requestedDevice ?: "Android"
        val userAgent = exchange.request.getHeader("User-Agent")
        val known = account?.trim()?.let(exchange.backend::findUser)
        val user = known?.takeIf { password != null && Secrets.verifyPassword(password, it.passwordHash) }
        if (user == null) {
            known?.let { exchange.backend.recordLogin(it, false, "INVALID_PASSWORD", deviceName, userAgent) }
            throw unauthorized("Invalid username or password")
        }
        if (user.user.status != "ACTIVE") throw forbidden("Account is not active")
        exchange.backend.recordLogin(user, true, "", deviceName, userAgent)
        val secret = user.twoFactorSecret
        if (secret != null) {
            val challenge = TwoFactorChallengeRecord(
                Secrets.newToken(), user.user.id, deviceName, Instant.now().plus(exchange.backend.challengeLifetime),
            )
            exchange.backend.challenges[challenge.token] = challenge
            LoginResponse(twoFactorRequired = true, challengeToken = challenge.token, expiresAt = challenge.expiresAt.toString())
        } else {
            val session = exchange.backend.openSession(user, deviceName)
            LoginResponse(session.accessToken, session.refreshToken, session.accessTokenExpiresAt, session.user)
        }
    }

    post("/api/v1/auth/2fa/verify") { exchange ->
        val body = exchange.body(TwoFactorVerifyRequest::class.java)
        val backend = exchange.backend
        val challengeToken: String? = body.challengeToken
        val code: String? = body.code
        val challenge = challengeToken?.let(backend.challenges::get)
            ?.takeIf { Instant.now().isBefore(it.expiresAt) }
            ?: throw unauthorized("Two-factor challenge is invalid or expired")
        val user = backend.users[challenge.userId] ?: throw unauthorized("Two-factor challenge is invalid or expired")
        val secret = user.twoFactorSecret ?: throw unauthorized("Two-factor challenge is invalid or expired")
        val step = code?.let { Totp.matchingStep(secret, it) }
            ?.takeIf { it > user.lastTotpStep }
            ?: throw unauthorized("The verification code is invalid or has already been used")
        user.lastTotpStep = step
        backend.challenges.remove(challenge.token)
        backend.openSession(user, challenge.deviceName)
    }

    post("/api/v1/auth/register") { exchange ->
        val body = exchange.body(RegisterRequest::class.java)
        val backend = exchange.backend
        val phone = body.phone?.trim()?.takeIf(String::isNotEmpty)
        val username = body.username?.trim()?.takeIf(String::isNotEmpty) ?: phone ?: throw badRequest()
        val givenPassword: String? = body.password
        val password = givenPassword?.takeIf(String::isNotEmpty) ?: throw badRequest()
        val inviter = body.referralCode?.trim()?.takeIf(String::isNotEmpty)?.let { code ->
            backend.users.values.firstOrNull { it.referralCode.equals(code, ignoreCase = true) }
                ?: throw badRequest("Invalid referral code")
        }
        val user = backend.addUser(username, password, phone = phone, displayName = body.displayName, referredBy = inviter?.user?.id)
        backend.openSession(user, "Android")
    }

    post("/api/v1/auth/refresh") { exchange ->
        val token: String? = exchange.body(RefreshRequest::class.java).refreshToken
        exchange.backend.refresh(token ?: throw badRequest())
    }

    post("/api/v1/auth/logout") { exchange ->
        exchange.backend.revoke(exchange.session)
        OkResponse(ok = true)
    }

    get("/api/v1/me") { exchange -> exchange.user.user }

    get("/api/v1/client-config") { exchange ->
        ClientConfig(generatedAt = Instant.now().toString(), features = HashMap(exchange.backend.features))
    }
}
