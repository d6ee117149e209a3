package com.telvania.chat.ui.chat

import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import com.telvania.chat.ProgramRule
import com.telvania.chat.data.api.Conversation
import com.telvania.chat.data.api.ConversationMember
import com.telvania.chat.data.api.Message
import com.telvania.chat.programComposeRule
import com.telvania.chat.signIn
import com.telvania.chat.stub.server.ConversationRecord
import com.telvania.chat.stub.server.StubServer
import com.telvania.chat.waitFor
import com.telvania.chat.waitForText
import java.time.Instant
import java.util.UUID
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The chat screen's jobs, from the program's start against the stand-in backend. */
@RunWith(RobolectricTestRunner::class)
class ChatJobsTest {
    @get:Rule(order = 0)
    val compose = programComposeRule()

    @get:Rule(order = 1)
    val program = ProgramRule()

    private val backend = StubServer.backend
    private val http = OkHttpClient()

    private fun user(name: String) = synchronized(backend) { backend.userByName(name)!! }

    /** A conversation of the named users (the first one owns a group), made on the stand-in. */
    private fun conversation(type: String, vararg names: String, shape: (Conversation) -> Conversation = { it }): String =
        synchronized(backend) {
            val now = Instant.now().toString()
            val record = ConversationRecord(shape(Conversation(id = UUID.randomUUID().toString(), type = type, title = "项目群".takeIf { type == "GROUP" }, createdAt = now, updatedAt = now)))
            names.forEachIndexed { index, name ->
                val role = if (type == "GROUP" && index == 0) "OWNER" else "MEMBER"
                record.members[user(name).user.id] = ConversationMember(user(name).publicUser, role, joinedAt = now)
            }
            if (type == "DIRECT") backend.addContacts(user(names[0]).user.id, user(names[1]).user.id)
            backend.conversations[record.conversation.id] = record
            record.conversation.id
        }

    /** Messages of [name] stored as history, seq 1 on. */
    private fun history(conversationId: String, name: String, texts: List<String>) = synchronized(backend) {
        val record = backend.conversations.getValue(conversationId)
        texts.forEach { text ->
            record.messages += Message(
                id = UUID.randomUUID().toString(), conversationId = conversationId, seq = record.messages.size + 1L,
                clientMsgId = UUID.randomUUID().toString(), sender = user(name).publicUser, text = text, createdAt = Instant.now().toString(),
            )
        }
    }

    /** A request of [name] to the stand-in, as that user's own device makes it. */
    private fun call(name: String, method: String, path: String, json: String? = null): String {
        val token = synchronized(backend) { backend.openSession(user(name), "test").accessToken }
        val request = Request.Builder().url(StubServer.start() + path)
            .header("Authorization", "Bearer $token")
            .method(method, json?.toRequestBody("application/json".toMediaType()))
            .build()
        http.newCall(request).execute().use { return it.body!!.string() }
    }

    private fun messages(conversationId: String) = synchronized(backend) { backend.conversations.getValue(conversationId).messages.toList() }

    /** Alice signs in and opens the chat listed under [title]. */
    private fun openChat(title: String) {
        program.launch()
        compose.signIn("alice", "alice-password-1")
        compose.waitForText(title)
        compose.onAllNodesWithText(title)[0].performClick()
        compose.waitForText("输入消息")
    }

    private fun scrollTo(text: String) {
        compose.onNode(hasScrollAction()).performScrollToNode(hasText(text))
    }

    @Test
    fun openingAChatShowsTheLatestPageLoadsOlderOnesAndMarksItRead() {
        val chat = conversation("DIRECT", "alice", "bob")
        history(chat, "bob", (1..40).map { "历史消息 $it" })
        openChat("bob")
        compose.waitForText("历史消息 40")
        assertEquals(0, compose.onAllNodesWithText("历史消息 1").fetchSemanticsNodes().size)
        scrollTo("查看更早的消息")
        compose.onNodeWithText("查看更早的消息").performClick()
        compose.waitFor { runCatching { scrollTo("历史消息 1") }.isSuccess }
        compose.waitFor { synchronized(backend) { backend.conversations.getValue(chat).members.getValue(user("alice").user.id).lastReadSeq } == 40L }
    }
}
