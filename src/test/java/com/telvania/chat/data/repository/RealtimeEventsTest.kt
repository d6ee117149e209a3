package com.telvania.chat.data.repository

import com.telvania.chat.HeldAnswer
import com.telvania.chat.ProgramRule
import com.telvania.chat.data.api.Conversation
import com.telvania.chat.data.api.ConversationEvent
import com.telvania.chat.data.api.ConversationMember
import com.telvania.chat.di.AppModule
import com.telvania.chat.programComposeRule
import com.telvania.chat.signIn
import com.telvania.chat.stub.server.ConversationRecord
import com.telvania.chat.stub.server.StubServer
import com.telvania.chat.waitFor
import com.telvania.chat.waitForText
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Realtime events reach ChatRepository and Room, live or caught up after a reconnect. */
@RunWith(RobolectricTestRunner::class)
class RealtimeEventsTest {
    @get:Rule(order = 0)
    val compose = programComposeRule()

    @get:Rule(order = 1)
    val program = ProgramRule()

    private val backend = StubServer.backend
    private lateinit var aliceId: String

    /** Signs alice in from the start screen and waits for the main screen's realtime socket. */
    @Before
    fun signInAlice() {
        aliceId = synchronized(backend) { backend.userByName("alice")!!.user.id }
        program.launch()
        compose.signIn("alice", "alice-password-1")
        compose.waitFor { synchronized(backend) { backend.isConnected(aliceId) } }
    }

    /** A direct conversation of alice with [name], announced to alice as a conversation.new event. */
    private fun announceConversationWith(name: String): String = announce(conversationWith(name))

    /** Announces [record] to alice as a conversation.new event; returns the event's id. */
    private fun announce(record: ConversationRecord): String = synchronized(backend) {
        backend.record(aliceId, "conversation.new", ConversationEvent(backend.conversationFor(record, aliceId))).id
    }

    /** A direct conversation of alice with [name], made in the stand-in without telling alice. */
    private fun conversationWith(name: String): ConversationRecord = synchronized(backend) {
        val other = backend.userByName(name)!!
        val now = Instant.now().toString()
        val record = ConversationRecord(Conversation(id = UUID.randomUUID().toString(), type = "DIRECT", createdAt = now, updatedAt = now))
        listOf(backend.userByName("alice")!!, other).forEach {
            record.members[it.user.id] = ConversationMember(it.publicUser, joinedAt = now)
        }
        backend.conversations[record.conversation.id] = record
        record
    }

    private fun stored(conversationId: String): Boolean = runBlocking { database.chatDao().conversationNow(conversationId) != null }

    private val database by lazy { AppModule.database(RuntimeEnvironment.getApplication()) }

    private fun storedCursor(): String? = runBlocking { database.chatDao().eventCursor()?.afterId }

    @Test
    fun anEventPushedOverTheSocketReachesTheConversationList() {
        announceConversationWith("bob")
        compose.waitForText("bob")
    }

    @Test
    fun eventsMissedWhileDisconnectedAreCaughtUpFromTheStoredCursor() {
        val first = announceConversationWith("bob")
        compose.waitForText("bob")
        // A reconnect syncs and stores the cursor of what has been applied.
        synchronized(backend) { backend.dropSockets(aliceId) }
        compose.waitFor { storedCursor() == first }

        val missed = synchronized(backend) {
            backend.dropSockets(aliceId)
            announceConversationWith("carol")
        }
        compose.waitForText("carol")
        compose.waitFor { storedCursor() == missed }
        assertEquals(missed, storedCursor())
    }

    @Test
    fun aConversationAnnouncedWhileTheListIsFetchedStaysListed() {
        val carol = conversationWith("carol").conversation.id
        // The stand-in holds back the first list answer that has carol's conversation in it.
        val list = HeldAnswer("/api/v1/conversations", carol)
        try {
            // A contact change makes the main screen fetch the list again.
            synchronized(backend) { backend.record(aliceId, "contacts.changed", emptyMap<String, String>()) }
            compose.waitFor { list.held }
            val bob = conversationWith("bob").also(::announce).conversation.id
            // The event could be stored while the list was in flight: give it the time to be, or to wait for the list.
            runCatching { compose.waitUntil(5_000) { stored(bob) } }
            list.release()
            compose.waitFor { stored(carol) && stored(bob) }
            compose.waitForText("bob")
        } finally {
            list.release()
        }
    }
}
