/*
 * Persists chat state in Room: conversations, messages, pending delivery acks, an event cursor
 * with dedupe receipts, and per-conversation sync state for MEGA delivery. An outgoing message
 * moves through statuses in the messages table. pendingOutbox lists QUEUED or FAILED rows,
 * claimOutbox moves one to SENDING, and then putRemoteMessage stores it as SENT or failOutbox
 * marks it FAILED. recoverOutbox returns stranded SENDING rows to QUEUED. Sequence marks such as
 * lastSeq, localPrunedSeq, syncedSeq and sampleVersion are written through SQL MAX, so a stale
 * value can never lower them. The open methods wrap protected raw queries, either to create a
 * missing row first or to carry stored prune marks across a REPLACE.
 */
package com.telvania.chat.data.local

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Upsert
import kotlinx.coroutines.flow.Flow

@Dao
abstract class ChatDao {
    /**
     * A new message moves its conversation's updatedAt, so the latest activity sorts first.
     */
    @Query("SELECT * FROM conversations ORDER BY updatedAt DESC")
    abstract fun conversations(): Flow<List<ConversationEntity>>

    /**
     * One-shot snapshot of the same ordering; putConversations and replaceConversations read it to
     * recover stored prune marks.
     */
    @Query("SELECT * FROM conversations ORDER BY updatedAt DESC")
    abstract suspend fun conversationsNow(): List<ConversationEntity>

    @Query("SELECT * FROM conversations WHERE id = :id")
    abstract fun conversation(id: String): Flow<ConversationEntity?>

    /**
     * One-shot read, so pruneConversation can branch on the current delivery mode.
     */
    @Query("SELECT * FROM conversations WHERE id = :id")
    abstract suspend fun conversationNow(id: String): ConversationEntity?

    @Query(
        "SELECT * FROM messages WHERE conversationId = :conversationId " +
            "GROUP BY COALESCE(NULLIF(clientMsgId, ''), id) " +
            "HAVING createdAt = MAX(createdAt) " +
            "ORDER BY createdAt DESC, id DESC"
    )
    /**
     * Collapses duplicates of one message: rows sharing a non-empty clientMsgId form one group,
     * and HAVING keeps the row with the latest createdAt. NULLIF turns an empty clientMsgId into
     * NULL, so such rows fall back to grouping by their own id and are each kept. Example: a local
     * copy with clientMsgId c1 at T1 and the server copy with c1 at T2 > T1 show as the T2 row
     * only.
     */
    abstract fun messagesNewestFirst(conversationId: String): Flow<List<MessageEntity>>

    /**
     * SQL MAX over no rows yields NULL, hence the nullable result; pruneConversation treats it as
     * 0.
     */
    @Query("SELECT MAX(seq) FROM messages WHERE conversationId = :conversationId")
    abstract suspend fun maxSeq(conversationId: String): Long?

    @Query("SELECT * FROM delivery_acks ORDER BY enqueuedAt ASC")
    abstract suspend fun pendingDeliveryAcks(): List<DeliveryAckEntity>

    /**
     * A conflicting row is replaced, so enqueueing the same ack again overwrites it instead of
     * failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract suspend fun putDeliveryAck(ack: DeliveryAckEntity): Long

    /**
     * Returns the number of rows removed, 0 when no ack exists for that message.
     */
    @Query("DELETE FROM delivery_acks WHERE messageId = :messageId")
    abstract suspend fun deleteDeliveryAck(messageId: String): Int

    @Query("DELETE FROM delivery_acks")
    abstract suspend fun clearDeliveryAcks()

    /**
     * Plain REPLACE would reset localPrunedSeq to the incoming value, so callers go through
     * putConversations or replaceConversations.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    protected abstract suspend fun putConversationsRaw(items: List<ConversationEntity>)

    /**
     * Defaults to the "user-events" key and returns null when no cursor has been stored.
     */
    @Query("SELECT * FROM event_cursor WHERE key = :key LIMIT 1")
    abstract suspend fun eventCursor(key: String = "user-events"): EventCursorEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract suspend fun putEventCursor(cursor: EventCursorEntity)

    @Query("DELETE FROM event_cursor")
    abstract suspend fun clearEventCursor()

    /**
     * IGNORE makes Room return -1 when the receipt already exists, which lets a caller detect an
     * event it has already handled.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    abstract suspend fun putEventReceipt(receipt: EventReceiptEntity): Long

    @Query("DELETE FROM event_receipts")
    abstract suspend fun clearEventReceipts()

    /**
     * receivedAt holds epoch milliseconds, so the cutoff is computed in milliseconds too.
     */
    @Query("DELETE FROM event_receipts WHERE receivedAt < strftime('%s', 'now', '-7 days') * 1000")
    abstract suspend fun pruneEventReceipts()

    @Query(
        "SELECT * FROM messages WHERE conversationId = :conversationId " +
            "AND senderId = :senderId ORDER BY createdAt DESC, id DESC"
    )
    abstract suspend fun ownMessages(conversationId: String, senderId: String): List<MessageEntity>

    /**
     * The outbox is the messages that are QUEUED or FAILED; a claimed row is SENDING until it is
     * sent or fails.
     */
    @Query("SELECT * FROM messages WHERE status IN ('QUEUED', 'FAILED') ORDER BY createdAt ASC")
    abstract suspend fun pendingOutbox(): List<MessageEntity>

    /**
     * Returns 1 only for the call that moves the row to SENDING. A row that is already claimed or
     * sent returns 0, so the message is sent once.
     */
    @Query("UPDATE messages SET status = 'SENDING' WHERE clientMsgId = :clientMsgId AND status IN ('QUEUED', 'FAILED')")
    abstract suspend fun claimOutbox(clientMsgId: String): Int

    /**
     * Matches any status, not only outbox rows.
     */
    @Query("SELECT * FROM messages WHERE clientMsgId = :clientMsgId LIMIT 1")
    abstract suspend fun outboxByClientId(clientMsgId: String): MessageEntity?

    @Query("SELECT * FROM mega_sync_state WHERE conversationId = :conversationId LIMIT 1")
    abstract suspend fun megaSyncStateNow(conversationId: String): MegaSyncStateEntity?

    @Query("SELECT * FROM mega_sync_state WHERE conversationId = :conversationId LIMIT 1")
    abstract fun megaSyncState(conversationId: String): Flow<MegaSyncStateEntity?>

    /**
     * Creates the row with the entity's defaults only when none exists, and leaves an existing row
     * and its counters untouched.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    protected abstract suspend fun ensureMegaSyncState(state: MegaSyncStateEntity): Long

    /**
     * Each column only rises: a stored syncedSeq of 10 and an argument of 7 leave 10. The UPDATE
     * matches nothing when the row is missing.
     */
    @Query(
        "UPDATE mega_sync_state SET syncedSeq = MAX(syncedSeq, :syncedSeq), observedLatestSeq = MAX(observedLatestSeq, :observedLatestSeq), sampleVersion = MAX(sampleVersion, :sampleVersion) WHERE conversationId = :conversationId"
    )
    protected abstract suspend fun updateMegaSyncStateRaw(
        conversationId: String,
        syncedSeq: Long,
        observedLatestSeq: Long,
        sampleVersion: Long,
    )

    /**
     * Inserting first is needed because the raw UPDATE alone does nothing for a conversation
     * without a sync-state row.
     */
    open suspend fun updateMegaSyncState(
        conversationId: String,
        syncedSeq: Long,
        observedLatestSeq: Long,
        sampleVersion: Long,
    ) {
        ensureMegaSyncState(MegaSyncStateEntity(conversationId = conversationId))
        updateMegaSyncStateRaw(conversationId, syncedSeq, observedLatestSeq, sampleVersion)
    }

    @Query(
        "UPDATE mega_sync_state SET observedLatestSeq = MAX(observedLatestSeq, :observedLatestSeq) WHERE conversationId = :conversationId"
    )
    protected abstract suspend fun updateMegaObservedRaw(conversationId: String, observedLatestSeq: Long)

    /**
     * Raises only observedLatestSeq and leaves syncedSeq and sampleVersion as stored.
     */
    open suspend fun updateMegaObserved(conversationId: String, observedLatestSeq: Long) {
        ensureMegaSyncState(MegaSyncStateEntity(conversationId = conversationId))
        updateMegaObservedRaw(conversationId, observedLatestSeq)
    }

    @Query(
        "UPDATE mega_sync_state SET observedLatestSeq = MAX(observedLatestSeq, :observedLatestSeq), sampleVersion = MAX(sampleVersion, :sampleVersion) WHERE conversationId = :conversationId"
    )
    protected abstract suspend fun updateMegaSampleRaw(
        conversationId: String,
        observedLatestSeq: Long,
        sampleVersion: Long,
    )

    /**
     * Raises observedLatestSeq and sampleVersion together; syncedSeq is not touched.
     */
    open suspend fun updateMegaSample(conversationId: String, observedLatestSeq: Long, sampleVersion: Long) {
        ensureMegaSyncState(MegaSyncStateEntity(conversationId = conversationId))
        updateMegaSampleRaw(conversationId, observedLatestSeq, sampleVersion)
    }

    @Query("DELETE FROM mega_sync_state WHERE conversationId = :conversationId")
    abstract suspend fun clearMegaSyncState(conversationId: String)

    @Query("DELETE FROM mega_sync_state")
    abstract suspend fun clearMegaSyncStates()

    /**
     * The row stays in the outbox as FAILED, so the worker or the user can send it again. A row
     * already sent is left alone.
     */
    @Query("UPDATE messages SET status = 'FAILED' WHERE clientMsgId = :clientMsgId AND status != 'SENT'")
    abstract suspend fun failOutbox(clientMsgId: String)

    /**
     * Inserts the row, or updates it in place when its primary key is already stored.
     */
    @Upsert
    abstract suspend fun putMessageRaw(item: MessageEntity)

    /**
     * Rows that conflict with stored ones are skipped, so existing messages keep their local
     * state.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    abstract suspend fun putMessagesIgnore(items: List<MessageEntity>)

    // Keeps the higher local prune mark of the stored conversation.
    open suspend fun putConversations(items: List<ConversationEntity>) {
        // An empty list writes nothing and skips reading every conversation.
        if (items.isEmpty()) return
        // Maps each stored id to its mark, so the higher one wins. Example: stored 50 and incoming
        // 30 keep 50, while a new id keeps its incoming value against 0.
        val localPruneSeqByConversation = conversationsNow().associate { it.id to it.localPrunedSeq }
        putConversationsRaw(
            items.map { item ->
                item.copy(
                    localPrunedSeq = maxOf(
                        item.localPrunedSeq,
                        localPruneSeqByConversation[item.id] ?: 0L,
                    ),
                )
            },
        )
    }

    /**
     * Conversations missing from items are dropped. Clearing and reinserting happen in one
     * transaction, so readers never see the table empty.
     */
    @Transaction
    open suspend fun replaceConversations(items: List<ConversationEntity>) {
        // Must run before clearConversations, or the stored marks would already be gone.
        val localPruneSeqByConversation = conversationsNow().associate { it.id to it.localPrunedSeq }
        clearConversations()
        putConversationsRaw(
            items.map { item ->
                item.copy(
                    localPrunedSeq = maxOf(
                        item.localPrunedSeq,
                        localPruneSeqByConversation[item.id] ?: 0L,
                    ),
                )
            },
        )
    }

    // Returns true when the message was newly stored under its remote id.
    @Transaction
    open suspend fun putRemoteMessage(item: MessageEntity): Boolean {
        // A server copy of a locally sent message finds the local row through its clientMsgId even
        // though the ids differ.
        val existing = messageByRemoteOrClient(item.id, item.clientMsgId)
        // The incoming localUri wins. Otherwise the stored one is kept only while the message is
        // neither revoked nor moderated, so those messages lose their local file reference.
        val preservedLocalUri = item.localUri
            ?: existing?.localUri
                ?.takeIf { item.revokedAt == null && item.moderatedAt == null }
        // Stored as SENT, which takes it out of the outbox. sampled stays true only if the
        // incoming row is sampled and any stored row was too: stored false plus incoming true
        // gives false.
        val mergedItem = item.copy(
            status = "SENT",
            localUri = preservedLocalUri,
            sampled = item.sampled && (existing == null || existing.sampled),
        )
        // Same remote id: updated in place, and false signals the message was already known.
        if (existing?.id == item.id) {
            putMessageRaw(mergedItem)
            return false
        }
        // A match under another id (the local outbox row) is deleted, so the message is stored
        // once under its remote id.
        existing?.let { deleteMessage(it) }
        putMessageRaw(mergedItem)
        return true
    }

    /**
     * The clientId guard keeps an empty client id from matching every row that has an empty
     * clientMsgId.
     */
    @Query("SELECT * FROM messages WHERE id = :id OR (:clientId != '' AND clientMsgId = :clientId) LIMIT 1")
    abstract suspend fun messageByRemoteOrClient(id: String, clientId: String): MessageEntity?

    @Transaction
    open suspend fun pruneConversation(conversationId: String): Int {
        // An unknown conversation prunes nothing and returns 0.
        val conversation = conversationNow(conversationId) ?: return 0
        // MEGA conversations prune only through the sequence recorded as synced (0 without a row).
        // Others use the higher of the conversation's lastSeq and the highest stored message seq.
        val syncedSeq = if (conversation.deliveryMode == "MEGA") {
            megaSyncStateNow(conversationId)?.syncedSeq ?: 0L
        } else {
            maxOf(conversation.lastSeq, maxSeq(conversationId) ?: 0L)
        }
        // Never prunes below the earlier mark: localPrunedSeq 40 and syncedSeq 25 give 40.
        val throughSeq = maxOf(conversation.localPrunedSeq, syncedSeq)
        val deletedCount = deleteRemoteMessagesThrough(conversationId, throughSeq)
        // Recorded after the delete, in the same transaction; the MAX in the query keeps the mark
        // from falling.
        updateLocalPrunedSeq(conversationId, throughSeq)
        return deletedCount
    }

    /**
     * Removes messages, sync state and the conversation row atomically.
     */
    @Transaction
    open suspend fun deleteConversationLocally(conversationId: String) {
        clearMessages(conversationId)
        clearMegaSyncState(conversationId)
        deleteConversation(conversationId)
    }

    /**
     * Only sent rows are removed; the outbox's rows are always kept.
     */
    @Query(
        "DELETE FROM messages WHERE conversationId = :conversationId " +
            "AND status = 'SENT' " +
            "AND seq IS NOT NULL AND seq <= :throughSeq",
    )
    /**
     * Rows without a seq are kept, and the count of deleted rows is returned.
     */
    abstract suspend fun deleteRemoteMessagesThrough(conversationId: String, throughSeq: Long): Int

    /**
     * SUM skips NULL sizes, and a conversation whose sizes are all NULL gets a NULL total.
     */
    @Query("SELECT conversationId, SUM(size) AS bytes FROM messages GROUP BY conversationId")
    abstract suspend fun conversationStorageUsage(): List<ConversationStorageUsage>

    /**
     * Room deletes by the entity's primary key.
     */
    @Delete
    abstract suspend fun deleteMessage(item: MessageEntity)

    @Query("DELETE FROM messages WHERE id = :messageId")
    abstract suspend fun deleteMessageById(messageId: String): Int

    @Query("DELETE FROM conversations WHERE id = :id")
    abstract suspend fun deleteConversation(id: String)

    @Query("DELETE FROM messages WHERE conversationId = :conversationId")
    abstract suspend fun clearMessages(conversationId: String)

    @Query("DELETE FROM messages")
    abstract suspend fun clearAllMessages()

    /**
     * Only SENT rows go, so queued, sending and failed messages survive.
     */
    @Query("DELETE FROM messages WHERE conversationId = :conversationId AND status = 'SENT'")
    abstract suspend fun clearRemoteMessages(conversationId: String)

    @Query("DELETE FROM conversations")
    abstract suspend fun clearConversations()

    /**
     * Policy fields are overwritten, but sampleVersion only rises. updatedAt becomes SQLite's
     * CURRENT_TIMESTAMP, a UTC 'YYYY-MM-DD HH:MM:SS' text, and moves the conversation in
     * conversations() ordering.
     */
    @Query(
        "UPDATE conversations SET " +
            "deliveryMode = :deliveryMode, " +
            "slowModeSeconds = :slowModeSeconds, " +
            "slowModeExemptAdmins = :slowModeExemptAdmins, " +
            "capacity = :capacity, " +
            "antiAbuseEnabled = :antiAbuseEnabled, " +
            "sampleVersion = MAX(sampleVersion, :sampleVersion), " +
            "sampleRate = :sampleRate, " +
            "groupPolicyJson = :groupPolicyJson, " +
            "updatedAt = CURRENT_TIMESTAMP " +
            "WHERE id = :id",
    )
    abstract suspend fun updateGroupPolicy(
        id: String,
        deliveryMode: String,
        slowModeSeconds: Long,
        slowModeExemptAdmins: Boolean,
        capacity: Long?,
        antiAbuseEnabled: Boolean,
        sampleVersion: Long,
        sampleRate: Double,
        groupPolicyJson: String,
    )

    /**
     * Drops the cursor and all dedupe receipts, so event sync starts with neither.
     */
    open suspend fun clearEventSync() {
        clearEventCursor()
        clearEventReceipts()
    }

    /**
     * Adds one unread and raises lastSeq, while the preview text, type and updatedAt are written
     * whatever seq is passed.
     */
    @Query(
        "UPDATE conversations SET unreadCount = unreadCount + 1, lastSeq = MAX(lastSeq, :seq), " +
            "lastMessageText = :text, lastMessageType = :type, " +
            "updatedAt = :updatedAt WHERE id = :id"
    )
    abstract suspend fun incrementUnread(
        id: String,
        seq: Long,
        text: String,
        type: String,
        updatedAt: String,
    )

    /**
     * lastSeq only rises, and updatedAt is set to the current SQLite time.
     */
    @Query(
        "UPDATE conversations SET lastSeq = MAX(lastSeq, :lastSeq), updatedAt = CURRENT_TIMESTAMP WHERE id = :id"
    )
    abstract suspend fun updateLastSeq(id: String, lastSeq: Long)

    @Query(
        "UPDATE conversations SET localPrunedSeq = MAX(localPrunedSeq, :prunedSeq) WHERE id = :conversationId"
    )
    abstract suspend fun updateLocalPrunedSeq(conversationId: String, prunedSeq: Long)

    /**
     * Rows left SENDING become QUEUED again, so pendingOutbox lists them and claimOutbox can claim
     * them once more.
     */
    @Query("UPDATE messages SET status = 'QUEUED' WHERE status = 'SENDING'")
    abstract suspend fun recoverOutbox()

    /**
     * Returns rows changed, 0 for an unknown message id.
     */
    @Query("UPDATE messages SET redPacketJson = :redPacketJson WHERE id = :messageId")
    abstract suspend fun updateRedPacket(messageId: String, redPacketJson: String): Int

    /**
     * Compares the stored values directly, so now must use the same format as expiresAt. Rows of
     * any status are deleted, outbox rows included.
     */
    @Query("DELETE FROM messages WHERE expiresAt IS NOT NULL AND expiresAt <= :now")
    abstract suspend fun deleteExpiredMessages(now: String): Int

    @Query(
        "UPDATE messages SET attachmentId = :attachmentId, downloadUrl = :downloadUrl, size = :size WHERE clientMsgId = :clientMsgId"
    )
    /**
     * Matched by clientMsgId, which updates the local outbox row once its attachment has been
     * uploaded.
     */
    abstract suspend fun updateUploadedAttachment(
        clientMsgId: String,
        attachmentId: String,
        downloadUrl: String,
        size: Long,
    )

    @Query("UPDATE conversations SET unreadCount = 0 WHERE id = :id")
    abstract suspend fun clearUnread(id: String)

    @Query(
        "UPDATE messages SET senderName = :username, senderDisplayName = :displayName, " +
            "senderVerificationType = :verificationType, " +
            "senderVerifiedEnterpriseName = :verifiedEnterpriseName " +
            "WHERE senderId = :senderId",
    )
    /**
     * Rewrites sender fields on every stored message from that sender, not only on the latest one.
     */
    abstract suspend fun updateSender(
        senderId: String,
        username: String,
        displayName: String,
        verificationType: String?,
        verifiedEnterpriseName: String?,
    )

    @Query(
        "UPDATE conversations SET lastSeq = MAX(lastSeq, :seq), lastMessageText = :text, lastMessageType = :type, updatedAt = :updatedAt WHERE id = :id"
    )
    /**
     * Same as incrementUnread without touching unreadCount: lastSeq only rises, the preview fields
     * are overwritten.
     */
    abstract suspend fun updateLastMessage(
        id: String,
        seq: Long,
        text: String,
        type: String,
        updatedAt: String,
    )
}
