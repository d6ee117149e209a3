package com.telvania.chat.ui.chat

import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import com.telvania.chat.ProgramRule
import com.telvania.chat.scrollToWhenShown
import com.telvania.chat.data.api.Conversation
import com.telvania.chat.data.api.ConversationMember
import com.telvania.chat.data.api.Message
import com.telvania.chat.programComposeRule
import com.telvania.chat.signIn
import com.telvania.chat.stub.server.ConversationRecord
import com.telvania.chat.stub.server.StubServer
import com.telvania.chat.waitFor
import com.telvania.chat.waitForText
import java.time.Duration
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.flow.first
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Rule
import org.robolectric.Shadows.shadowOf

/**
 * The chat screen's program tests: alice signs in on MainActivity and opens a chat, and the other
 * members act through the stand-in backend as their own devices would.
 */
abstract class ChatProgramTest {
    @get:Rule(order = 0)
    val compose = programComposeRule()

    @get:Rule(order = 1)
    val program = ProgramRule()

    protected val backend = StubServer.backend

    protected val http = OkHttpClient()

    protected fun user(name: String) = synchronized(backend) { backend.userByName(name)!! }

    protected fun id(name: String) = user(name).user.id

    /** A conversation of the named users on the stand-in; a group's first member owns it. */
    protected fun conversation(type: String, title: String?, vararg names: String, shape: (Conversation) -> Conversation = { it }): String =
        synchronized(backend) {
            val now = Instant.now().toString()
            val record = ConversationRecord(shape(Conversation(id = UUID.randomUUID().toString(), type = type, title = title, createdAt = now, updatedAt = now)))
            names.forEachIndexed { index, name ->
                val role = if (type == "GROUP" && index == 0) "OWNER" else "MEMBER"
                record.members[id(name)] = ConversationMember(user(name).publicUser, role, joinedAt = now)
            }
            if (type == "DIRECT") backend.addContacts(id(names[0]), id(names[1]))
            backend.conversations[record.conversation.id] = record
            record.conversation.id
        }

    protected fun direct(with: String) = conversation("DIRECT", null, "alice", with)

    /** A message of [name] stored as history under the next seq. */
    protected fun store(chat: String, name: String, message: Message): Message = synchronized(backend) {
        val record = backend.conversations.getValue(chat)
        message.copy(
            id = UUID.randomUUID().toString(), conversationId = chat, seq = record.messages.size + 1L,
            clientMsgId = UUID.randomUUID().toString(), sender = user(name).publicUser, createdAt = Instant.now().toString(),
        ).also { record.messages += it }
    }

    protected fun history(chat: String, name: String, vararg texts: String) = texts.forEach { store(chat, name, Message(text = it)) }

    protected fun token(name: String) = synchronized(backend) { backend.openSession(user(name), "test").accessToken }

    /** A request of [name] to the stand-in, as that user's own device makes it. */
    protected fun call(name: String, method: String, path: String, json: String? = null): String {
        val request = Request.Builder().url(StubServer.start() + path)
            .header("Authorization", "Bearer ${token(name)}")
            .method(method, json?.toRequestBody("application/json".toMediaType()))
            .build()
        http.newCall(request).execute().use { return it.body!!.string() }
    }

    protected fun say(name: String, chat: String, text: String) =
        call(name, "POST", "/api/v1/conversations/$chat/messages", """{"clientMsgId":"${UUID.randomUUID()}","type":"TEXT","text":"$text"}""")

    protected fun messages(chat: String) = synchronized(backend) { backend.conversations.getValue(chat).messages.toList() }

    protected fun message(chat: String, text: String) = messages(chat).single { it.text == text }

    /** Alice signs in and opens the chat listed under [title]. */
    protected fun openChat(title: String) {
        program.launch()
        compose.signIn("alice", "alice-password-1")
        openFromList(title)
    }

    protected fun openFromList(title: String) {
        compose.waitForText(title)
        compose.onAllNodesWithText(title)[0].performClick()
        compose.waitForText("输入消息")
    }

    protected fun back() = compose.onNodeWithContentDescription("返回").performClick()

    protected fun scrollTo(text: String) = compose.scrollToWhenShown(hasScrollAction(), hasText(text))

    /**
     * Long-presses the message showing [text]. The press is held while the main looper's clock
     * passes the long-press timeout, which runs on it.
     */
    protected fun longPress(text: String) {
        compose.waitForText(text)
        compose.onNodeWithText(text).performTouchInput { down(center) }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        compose.waitForIdle()
        compose.onNodeWithText(text).performTouchInput { up() }
    }

    /** Opens the menu of the message showing [text] and picks [entry]. */
    protected fun menu(text: String, entry: String) {
        longPress(text)
        compose.waitForText(entry)
        compose.onNodeWithText(entry).performClick()
    }

    /**
     * Types [text] after the composer's text. Input given while the screen recomposes can be lost,
     * so the whole text is given again until the field shows it.
     */
    protected fun type(text: String) {
        val field = compose.onNode(hasSetTextAction())
        val expected = shown(field) + text
        field.performTextInput(text)
        compose.waitFor { shown(field) == expected || false.also { field.performTextReplacement(expected) } }
    }

    private fun shown(field: SemanticsNodeInteraction) =
        field.fetchSemanticsNode().config.getOrNull(SemanticsProperties.EditableText)?.text.orEmpty()

    protected fun send() = compose.onNodeWithContentDescription("发送").performClick()

    protected fun composerAction(label: String) {
        compose.onNodeWithContentDescription("更多").performClick()
        compose.waitForText(label)
        compose.onNodeWithText(label).performClick()
    }

    /**
     * Waits until [check] holds, letting the main looper run between checks: the app's coroutines
     * resume there, and a check of the stand-in's state alone would not run it.
     */
    protected fun until(check: () -> Boolean) = compose.waitFor {
        compose.waitForIdle()
        check()
    }

    /**
     * Lets the snackbar showing [text] time out: it lies over the composer, and its time runs on
     * the main looper's clock.
     */
    protected fun letSnackbarGo(text: String) {
        compose.waitForText(text)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        until { hasNo(text) }
    }

    protected fun hasNo(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty()

}
