// Stand-in of the chat backend, which can't be had here: the caller's profile and avatar, the
// signed-in devices, the sign-in records and the account verification (personal, approved at
// once; enterprise, with a business licence, left for review), as the "me" tab calls them.
package com.telvania.chat.stub.server

import com.telvania.chat.data.api.AccountVerification
import com.telvania.chat.data.api.DeviceSession
import com.telvania.chat.data.api.ItemsResponse
import com.telvania.chat.data.api.LoginRecord
import com.telvania.chat.data.api.OkResponse
import com.telvania.chat.data.api.PersonalVerificationRequest
import com.telvania.chat.data.api.UpdateProfileRequest
import java.time.Instant
import java.util.UUID
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartReader
import okhttp3.mockwebserver.MockResponse
import okio.Buffer

fun Router.accountRoutes() {
    // A field left out keeps its value; the display name can't be blank.
    patch("/api/v1/me") { exchange ->
        val body = exchange.body(UpdateProfileRequest::class.java)
        val me = exchange.user
        val displayName = body.displayName?.trim()
        if (displayName != null && displayName.isEmpty()) throw badRequest()
        me.user = me.user.copy(displayName = displayName ?: me.user.displayName, bio = body.bio?.trim() ?: me.user.bio)
        me.user
    }

    post("/api/v1/me/avatar") { exchange ->
        val (type, bytes) = imagePart(exchange.multipart(), "Avatar must be JPEG, PNG, or WebP", "Avatar contents do not match its image type")
        val me = exchange.user
        val name = "${UUID.randomUUID()}.${type.substringAfter('/')}"
        exchange.backend.avatars[name] = type to bytes
        me.user = me.user.copy(avatarUrl = "/api/v1/media/avatars/$name")
        me.user
    }

    get("/api/v1/media/avatars/{name}") { exchange ->
        val (type, bytes) = exchange.backend.avatars[exchange.param("name")] ?: throw notFound("Avatar file not found")
        MockResponse().setHeader("Content-Type", type).setBody(Buffer().write(bytes))
    }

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

    post("/api/v1/me/verification/personal") { exchange ->
        val body = exchange.body(PersonalVerificationRequest::class.java)
        val fields: List<String?> = listOf(body.realName, body.phoneNumber, body.idCardNumber)
        if (fields.any { it.isNullOrBlank() }) throw badRequest()
        val me = exchange.user
        me.user = me.user.copy(verificationType = "PERSONAL")
        val now = Instant.now().toString()
        AccountVerification(UUID.randomUUID().toString(), "PERSONAL", "APPROVED", submittedAt = now, reviewedAt = now)
            .also { exchange.backend.verifications[me.user.id] = it }
    }

    post("/api/v1/me/verification/enterprise") { exchange ->
        val parts = exchange.multipart()
        val name = parts["enterpriseName"]?.bytes?.decodeToString()?.trim()
        val code = parts["enterpriseCode"]?.bytes?.decodeToString()?.trim()
        if (name.isNullOrEmpty() || code.isNullOrEmpty()) throw badRequest()
        imagePart(parts, "Unsupported media type", "Unsupported media type")
        AccountVerification(
            UUID.randomUUID().toString(), "ENTERPRISE", "PENDING", name, code, parts.getValue("file").fileName,
            submittedAt = Instant.now().toString(),
        ).also { exchange.backend.verifications[exchange.session.userId] = it }
    }
}

internal class Part(val contentType: String?, val fileName: String?, val bytes: ByteArray)

/** The parts of a multipart/form-data body by name. */
internal fun Exchange.multipart(): Map<String, Part> {
    val boundary = request.getHeader("Content-Type")?.toMediaTypeOrNull()?.parameter("boundary") ?: throw badRequest()
    val parts = HashMap<String, Part>()
    MultipartReader(request.body, boundary).use { reader ->
        while (true) {
            val part = reader.nextPart() ?: break
            val disposition = part.headers["Content-Disposition"].orEmpty()
            val name = Regex("\\bname=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1) ?: continue
            val fileName = Regex("filename=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1)
            parts[name] = Part(part.headers["Content-Type"], fileName, part.body.readByteArray())
        }
    }
    return parts
}

/** The type and bytes of the image in the "file" part; the bytes must start as that type's files do. */
internal fun imagePart(parts: Map<String, Part>, wrongType: String, mismatch: String): Pair<String, ByteArray> {
    val part = parts["file"] ?: throw badRequest()
    val type = part.contentType?.substringBefore(';')?.trim() ?: throw badRequest(wrongType)
    val bytes = part.bytes
    val matches = when (type) {
        "image/jpeg" -> bytes.size > 3 && bytes[0] == 0xFF.toByte() && bytes[1] == 0xD8.toByte()
        "image/png" -> bytes.size > 8 && bytes.copyOfRange(1, 4).decodeToString() == "PNG"
        "image/webp" -> bytes.size > 12 && bytes.copyOfRange(8, 12).decodeToString() == "WEBP"
        else -> throw badRequest(wrongType)
    }
    if (!matches) throw badRequest(mismatch)
    return type to bytes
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
