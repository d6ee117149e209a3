// Stand-in of the chat backend, which can't be had here: the signed-in devices, the sign-in
// records and the verification status of the caller's account, as the "me" tab calls them.
package com.telvania.chat.stub.server

import com.telvania.chat.data.api.AccountVerification
import com.telvania.chat.data.api.DeviceSession
import com.telvania.chat.data.api.ItemsResponse
import com.telvania.chat.data.api.LoginRecord
import com.telvania.chat.data.api.OkResponse
import java.time.Instant
import java.util.UUID

fun Router.accountRoutes() {
    // The caller's live sessions, most recently used first.
    get("/api/v1/me/devices") { exchange ->
        val current = exchange.session
        ItemsResponse(
            exchange.backend.sessions.values
                .filter { it.userId == current.userId && it.revokedAt == null }
                .sortedByDescending { it.lastUsedAt }
                .map {
                    DeviceSession(
                        id = it.familyId,
                        familyId = it.familyId,
                        deviceName = it.deviceName,
                        createdAt = it.createdAt.toString(),
                        lastUsedAt = it.lastUsedAt.toString(),
                        current = it.familyId == current.familyId,
                    )
                },
        )
    }

    delete("/api/v1/me/devices/{familyId}") { exchange ->
        val session = exchange.backend.sessions[exchange.param("familyId")]
            ?.takeIf { it.userId == exchange.session.userId && it.revokedAt == null }
            ?: throw notFound("Device session not found")
        exchange.backend.revoke(session)
        OkResponse(ok = true)
    }

    // Newest first.
    get("/api/v1/me/login-records") { exchange ->
        ItemsResponse(exchange.backend.loginRecords[exchange.session.userId].orEmpty().reversed())
    }

    // An account that never applied reads as unverified.
    get("/api/v1/me/verification") { exchange ->
        exchange.backend.verifications[exchange.session.userId] ?: AccountVerification(type = "NONE", status = "NONE")
    }
}

/** Keeps a sign-in attempt on the user's record list. */
fun Backend.recordLogin(user: UserRecord, success: Boolean, reason: String, deviceName: String?, userAgent: String?) {
    loginRecords.getOrPut(user.user.id) { mutableListOf() } += LoginRecord(
        id = UUID.randomUUID().toString(),
        success = success,
        reason = reason,
        deviceName = deviceName,
        userAgent = userAgent,
        createdAt = Instant.now().toString(),
    )
}
