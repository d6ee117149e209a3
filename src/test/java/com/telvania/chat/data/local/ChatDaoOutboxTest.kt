/*
 * Exercises ChatDao's outbox states on an in-memory Room database: a QUEUED message is claimed,
 * released by recovery, claimed again and marked failed, while a SENT message with its own client
 * id never enters those states. claimOutbox returns how many rows it changed, which is how the
 * test tells a first claim from a repeat.
 */
package com.telvania.chat.data.local

import androidx.room.Room
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ChatDaoOutboxTest {
    /**
     * In-memory, so each test instance starts with an empty database, and close releases it after
     * the test.
     */
    private val database = Room.inMemoryDatabaseBuilder(RuntimeEnvironment.getApplication(), AppDatabase::class.java).build()
    private val dao = database.chatDao()

    @After
    fun close() = database.close()

    private fun message(id: String, clientMsgId: String, status: String) = MessageEntity(
        id = id, conversationId = "c1", seq = 0, clientMsgId = clientMsgId, senderId = "u", senderName = "u",
        senderDisplayName = "U", type = "TEXT", text = "hi", attachmentId = null, fileName = null, mimeType = null,
        size = 0, width = null, height = null, downloadUrl = null, createdAt = "2024-01-01T00:00:00Z", status = status,
    )

    @Test
    fun aQueuedMessageIsClaimedOnceAndComesBackAfterRecoveryOrFailure() = runBlocking {
        dao.putMessageRaw(message("local_a", "a", "QUEUED"))
        dao.putMessageRaw(message("m1", "b", "SENT"))

        assertEquals(1, dao.claimOutbox("a"))
        // The row is already claimed, so a second claim changes nothing and its caller gets 0
        // instead of a message to send.
        assertEquals(0, dao.claimOutbox("a"))
        // A claimed message no longer counts as pending.
        assertEquals(emptyList<String>(), dao.pendingOutbox().map { it.clientMsgId })

        // A claim left by a process that died is released at the next start.
        dao.recoverOutbox()
        // Recovery puts the row back to QUEUED, so it is pending again.
        assertEquals(listOf("QUEUED"), dao.pendingOutbox().map { it.status })

        // A failed send keeps the message for a retry; a sent one is never claimed or failed.
        assertEquals(1, dao.claimOutbox("a"))
        dao.failOutbox("a")
        dao.failOutbox("b")
        // Only the failed message is listed, and as FAILED, so pendingOutbox returns failed rows
        // as well as queued ones.
        assertEquals(listOf("FAILED"), dao.pendingOutbox().map { it.status })
        assertEquals(0, dao.claimOutbox("b"))
        assertEquals("SENT", dao.messageByRemoteOrClient("m1", "b")?.status)
    }
}
