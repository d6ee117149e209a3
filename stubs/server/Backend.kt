// Stand-in of the chat backend (REST under api/v1 and its WebSocket), which can't be had here: the
// in-memory state that every route works on. Callers hold the Backend's lock (StubServer does).
package com.telvania.chat.stub.server

import com.google.gson.Gson
import com.telvania.chat.data.api.AccountVerification
import com.telvania.chat.data.api.Attachment
import com.telvania.chat.data.api.AuthResponse
import com.telvania.chat.data.api.Call
import com.telvania.chat.data.api.ClientFeatures
import com.telvania.chat.data.api.Conversation
import com.telvania.chat.data.api.ConversationMember
import com.telvania.chat.data.api.EventSyncResponse
import com.telvania.chat.data.api.LoginRecord
import com.telvania.chat.data.api.Message
import com.telvania.chat.data.api.PersistedUserEvent
import com.telvania.chat.data.api.PublicUser
import com.telvania.chat.data.api.SystemNotice
import com.telvania.chat.data.api.User
import com.telvania.chat.data.api.WsEnvelope
import java.time.Duration
import java.time.Instant
import java.util.UUID
import okhttp3.WebSocket

class UserRecord(
    var user: User,
    var passwordHash: String,
    /** Base32 TOTP secret; two-factor sign-in is on while it is set. */
    var twoFactorSecret: String?,
    val referralCode: String,
    /** The id of the user whose referral code this user registered with. */
    val referredBy: String?,
) {
    /** The last TOTP step that a code was accepted for; older or equal steps are refused. */
    var lastTotpStep = -1L

    val publicUser: PublicUser
        get() = PublicUser(
            id = user.id,
            username = user.username,
            displayName = user.displayName,
            avatarUrl = user.avatarUrl,
            bio = user.bio,
            verificationType = user.verificationType,
            verifiedEnterpriseName = user.verifiedEnterpriseName,
            publicId = user.publicId,
        )
}

/** One signed-in device: a token family whose refresh token rotates on each refresh. */
class SessionRecord(val familyId: String, val userId: String, val deviceName: String, val createdAt: Instant) {
    var lastUsedAt: Instant = createdAt
    var accessToken = ""
    var accessExpiresAt: Instant = Instant.EPOCH
    var refreshToken = ""
    var refreshExpiresAt: Instant = Instant.EPOCH
    var revokedAt: Instant? = null
}

class TwoFactorChallengeRecord(val token: String, val userId: String, val deviceName: String, val expiresAt: Instant)

/** A conversation's shared fields, its members by user id, and its messages in seq order. */
class ConversationRecord(var conversation: Conversation) {
    val members = LinkedHashMap<String, ConversationMember>()
    val messages = mutableListOf<Message>()
    /** Each member's own settings of the conversation, by user id. */
    val preferences = HashMap<String, MemberPreferences>()
}

/** One member's view of a conversation: pin, do-not-disturb, hidden, archived, cleared up to, deleted. */
class MemberPreferences {
    var pinnedAt: String? = null
    var doNotDisturb = false
    var hiddenAt: String? = null
    var archivedAt: String? = null
    /** Messages up to this seq are cleared for this member. */
    var clearedSeq = 0L
    var deletedAt: String? = null
}

class FriendRequestRecord(val id: String, val senderId: String, val receiverId: String, val createdAt: Instant) {
    var status = "PENDING"
    var respondedAt: Instant? = null
}

class InvitationRecord(val id: String, val conversationId: String, val inviterId: String, val inviteeId: String, val createdAt: Instant) {
    var status = "PENDING"
}

class MomentCommentRecord(val id: String, val authorId: String, val text: String, val createdAt: Instant)

class MomentRecord(val id: String, val authorId: String, val text: String?, val images: List<Attachment>, val createdAt: Instant) {
    val likes = LinkedHashSet<String>()
    /** Oldest first. */
    val comments = mutableListOf<MomentCommentRecord>()
}

class Backend {
    val gson = Gson()

    val accessTokenLifetime: Duration = Duration.ofMinutes(15)
    val refreshTokenLifetime: Duration = Duration.ofDays(30)
    val challengeLifetime: Duration = Duration.ofMinutes(5)

    val users = LinkedHashMap<String, UserRecord>()
    val sessions = LinkedHashMap<String, SessionRecord>()
    private val sessionsByAccessToken = HashMap<String, SessionRecord>()
    /** Every refresh token a family was ever given, so that a rotated one is seen when reused. */
    private val sessionsByRefreshToken = HashMap<String, SessionRecord>()
    val challenges = HashMap<String, TwoFactorChallengeRecord>()
    val conversations = LinkedHashMap<String, ConversationRecord>()
    val calls = LinkedHashMap<String, Call>()
    val features = LinkedHashMap<String, Boolean>()
    /** Each user's contacts: the contact's id to the time they became contacts. */
    val contacts = HashMap<String, LinkedHashMap<String, Instant>>()
    val friendRequests = LinkedHashMap<String, FriendRequestRecord>()
    val invitations = LinkedHashMap<String, InvitationRecord>()
    /** System notices, in the order they were published. */
    val notices = mutableListOf<SystemNotice>()
    val moments = LinkedHashMap<String, MomentRecord>()
    val attachments = AttachmentStore()
    /** Each user's sign-in attempts, oldest first. */
    val loginRecords = HashMap<String, MutableList<LoginRecord>>()
    /** Each user's latest verification application. */
    val verifications = HashMap<String, AccountVerification>()
    /** The release that GET updates/android offers to older app versions, and its APK. */
    val updates = Updates()
    /** Privacy settings, blocks and two-factor setups (SettingsRoutes). */
    val settings = SettingsState()
    /** Uploaded avatars by file name: content type and bytes. */
    val avatars = HashMap<String, Pair<String, ByteArray>>()
    val wallets = WalletState()
    val referrals = ReferralState()
    /** Pins, reports and the other state of the chat screen's message actions. */
    val messaging = MessageState()
    val redPackets = RedPacketState()
    /** Scheduled meetings, their occurrences, participants and recordings (MeetingRoutes.kt). */
    val meetings = MeetingStore()

    private val events = HashMap<String, MutableList<PersistedUserEvent>>()
    private var lastEventId = 0L
    private val sockets = HashMap<String, MutableSet<WebSocket>>()
    private var nextPublicId = 100_001L

    init {
        clear()
    }

    /** Drops all state and closes open sockets; event ids start again at 1. */
    fun clear() {
        sockets.values.flatten().forEach { it.close(1001, "Server reset") }
        sockets.clear()
        users.clear()
        sessions.clear()
        sessionsByAccessToken.clear()
        sessionsByRefreshToken.clear()
        challenges.clear()
        conversations.clear()
        calls.clear()
        contacts.clear()
        friendRequests.clear()
        invitations.clear()
        notices.clear()
        moments.clear()
        attachments.clear()
        loginRecords.clear()
        verifications.clear()
        meetings.clear()
        settings.clear()
        avatars.clear()
        wallets.clear()
        referrals.clear()
        messaging.clear()
        redPackets.clear()
        events.clear()
        lastEventId = 0L
        nextPublicId = 100_001L
        updates.clear()
        features.clear()
        ClientFeatures.keys.forEach { features[it] = true }
    }

    // ── Users and sessions ──────────────────────────────────

    fun addUser(
        username: String,
        password: String,
        twoFactorSecret: String? = null,
        phone: String? = null,
        displayName: String? = null,
        referredBy: String? = null,
    ): UserRecord {
        if (findUser(username) != null || (phone != null && findUser(phone) != null)) {
            throw conflict("Username is already registered")
        }
        val user = User(
            id = UUID.randomUUID().toString(),
            username = username,
            displayName = displayName?.takeIf(String::isNotBlank) ?: username,
            createdAt = Instant.now().toString(),
            publicId = (nextPublicId++).toString(),
            phone = phone,
        )
        val record = UserRecord(user, Secrets.hashPassword(password), twoFactorSecret, newReferralCode(), referredBy)
        users[user.id] = record
        return record
    }

    /** A user by username, phone or public id, as the sign-in field accepts any of them. */
    fun findUser(account: String): UserRecord? = users.values.firstOrNull {
        it.user.username == account || it.user.phone == account || it.user.publicId == account
    }

    fun userByName(username: String): UserRecord? = users.values.firstOrNull { it.user.username == username }

    fun userOf(session: SessionRecord): UserRecord = users[session.userId] ?: throw unauthorized("Session is no longer active")

    fun openSession(user: UserRecord, deviceName: String): AuthResponse {
        val session = SessionRecord(UUID.randomUUID().toString(), user.user.id, deviceName, Instant.now())
        sessions[session.familyId] = session
        return issueTokens(session, user)
    }

    private fun issueTokens(session: SessionRecord, user: UserRecord): AuthResponse {
        val now = Instant.now()
        sessionsByAccessToken.remove(session.accessToken)
        session.accessToken = Secrets.newToken()
        session.accessExpiresAt = now.plus(accessTokenLifetime)
        session.refreshToken = Secrets.newToken()
        session.refreshExpiresAt = now.plus(refreshTokenLifetime)
        sessionsByAccessToken[session.accessToken] = session
        sessionsByRefreshToken[session.refreshToken] = session
        return AuthResponse(session.accessToken, session.refreshToken, session.accessExpiresAt.toString(), user.user)
    }

    /** The live session of an "Authorization: Bearer" header value, or a 401. */
    fun authenticate(authorization: String?): SessionRecord {
        val token = authorization?.takeIf { it.startsWith("Bearer ") }?.removePrefix("Bearer ")?.trim()
            ?.takeIf(String::isNotEmpty)
            ?: throw unauthorized("Authentication required")
        val session = sessionsByAccessToken[token] ?: throw unauthorized("Invalid or expired access token")
        if (session.revokedAt != null) throw unauthorized("Session is no longer active")
        if (!Instant.now().isBefore(session.accessExpiresAt)) throw unauthorized("Invalid or expired access token")
        if (userOf(session).user.status != "ACTIVE") throw forbidden("Account is not active")
        session.lastUsedAt = Instant.now()
        return session
    }

    /**
     * Rotates the family's tokens. A refresh token that was already rotated away means it leaked,
     * so its whole family is revoked.
     */
    fun refresh(refreshToken: String): AuthResponse {
        val session = sessionsByRefreshToken[refreshToken] ?: throw unauthorized("Invalid refresh token")
        if (session.revokedAt != null) throw unauthorized("Session is no longer active")
        if (session.refreshToken != refreshToken) {
            revoke(session)
            throw unauthorized("Refresh token reuse revoked the session")
        }
        if (!Instant.now().isBefore(session.refreshExpiresAt)) throw unauthorized("Session has expired")
        val user = userOf(session)
        if (user.user.status != "ACTIVE") throw forbidden("Account is not active")
        return issueTokens(session, user)
    }

    fun revoke(session: SessionRecord) {
        session.revokedAt = Instant.now()
        sessionsByAccessToken.remove(session.accessToken)
    }

    /** Makes every access token issued so far expired, as if their lifetime had passed. */
    fun expireAccessTokens() {
        val past = Instant.now().minusSeconds(1)
        sessions.values.forEach { it.accessExpiresAt = past }
    }

    private fun newReferralCode(): String {
        while (true) {
            val code = Secrets.newCode(8)
            if (users.values.none { it.referralCode == code }) return code
        }
    }

    // ── Conversations ───────────────────────────────────────

    /**
     * The conversation as the given member sees it: fresh member profiles, their own settings, and
     * the last message and unread count after what they cleared.
     */
    fun conversationFor(record: ConversationRecord, viewerId: String): Conversation {
        val preferences = record.preferences[viewerId] ?: MemberPreferences()
        val lastRead = maxOf(record.members[viewerId]?.lastReadSeq ?: 0L, preferences.clearedSeq)
        val shown = record.messages.filter { it.seq > preferences.clearedSeq }
        return record.conversation.copy(
            members = record.members.values.map { member ->
                member.copy(user = users[member.user.id]?.publicUser ?: member.user)
            },
            lastSeq = record.messages.lastOrNull()?.seq ?: 0L,
            lastMessage = shown.lastOrNull(),
            unreadCount = shown.count { it.seq > lastRead && it.sender.id != viewerId },
            pinnedAt = preferences.pinnedAt,
            doNotDisturb = preferences.doNotDisturb,
            hiddenAt = preferences.hiddenAt,
            archivedAt = preferences.archivedAt,
            deletedAt = preferences.deletedAt,
        )
    }

    /** The conversation of an id that the user is a member of, or a 404. */
    fun memberConversation(id: String, userId: String): ConversationRecord =
        conversations[id]?.takeIf { userId in it.members } ?: throw notFound("Conversation not found")

    // ── Contacts ────────────────────────────────────────────

    fun contactsOf(userId: String): Map<String, Instant> = contacts[userId].orEmpty()

    fun areContacts(userId: String, otherId: String): Boolean = otherId in contactsOf(userId)

    fun addContacts(userId: String, otherId: String) {
        val now = Instant.now()
        contacts.getOrPut(userId) { LinkedHashMap() }[otherId] = now
        contacts.getOrPut(otherId) { LinkedHashMap() }[userId] = now
    }

    fun conversationsOf(userId: String): List<ConversationRecord> =
        conversations.values.filter { userId in it.members }

    // ── Events and sockets ──────────────────────────────────

    /** Appends an event to the user's log under the next id and pushes it to the user's sockets. */
    fun record(userId: String, type: String, data: Any): PersistedUserEvent {
        val event = PersistedUserEvent((++lastEventId).toString(), type, gson.toJsonTree(data), Instant.now().toString())
        events.getOrPut(userId) { mutableListOf() } += event
        push(userId, WsEnvelope(event.type, event.id, event.data))
        return event
    }

    /** Sends a frame that is not kept in the log (typing, call media signals) to the user's sockets. */
    fun push(userId: String, envelope: WsEnvelope) {
        val text = gson.toJson(envelope)
        sockets[userId]?.forEach { it.send(text) }
    }

    /**
     * The user's events after afterId. A cursor that this log never issued (not a number, or past
     * the last id, as after a reset) asks the client for a full sync.
     */
    fun eventsAfter(userId: String, afterId: String?, limit: Int): EventSyncResponse {
        val after = if (afterId.isNullOrEmpty()) 0L else afterId.toLongOrNull()?.takeIf { it in 0..lastEventId }
            ?: return EventSyncResponse(resetRequired = true)
        val pending = events[userId].orEmpty().filter { it.id.toLong() > after }
        val page = pending.take(limit)
        return EventSyncResponse(
            items = page,
            nextAfterId = page.lastOrNull()?.id ?: afterId.orEmpty(),
            hasMore = pending.size > page.size,
        )
    }

    fun connect(userId: String, socket: WebSocket) {
        sockets.getOrPut(userId) { mutableSetOf() } += socket
    }

    fun disconnect(userId: String, socket: WebSocket) {
        sockets[userId]?.remove(socket)
    }

    fun isConnected(userId: String): Boolean = sockets[userId].orEmpty().isNotEmpty()

    /** Drops the user's open sockets, as a server restart would; events recorded meanwhile wait in the log. */
    fun dropSockets(userId: String) {
        sockets.remove(userId)?.forEach { it.close(1012, "Service restart") }
    }
}
