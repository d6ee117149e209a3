/*
 * Drives the main screen's list jobs through MainActivity against the StubServer backend. The jobs
 * cover conversations and their long-press actions, contacts, friend requests, group invitations
 * and system notices. Each test seeds the backend under its lock, signs alice in, acts through the
 * screen, and reads back preferences, contacts or statuses from the backend. Other users act by
 * calling the HTTP API with their own session through callAs. beforeDispatch hooks each request as
 * the server receives it, so one test can wait for the app's first sync.
 */
package com.telvania.chat.ui.main

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import com.telvania.chat.MainActivity
import com.telvania.chat.ProgramRule
import com.telvania.chat.scrollToWhenShown
import com.telvania.chat.data.api.Conversation
import com.telvania.chat.data.api.ConversationMember
import com.telvania.chat.data.api.Message
import com.telvania.chat.data.api.SystemNotice
import com.telvania.chat.data.api.UserIdRequest
import com.telvania.chat.navController
import com.telvania.chat.programComposeRule
import com.telvania.chat.signIn
import com.telvania.chat.stub.server.ConversationRecord
import com.telvania.chat.stub.server.InvitationRecord
import com.telvania.chat.stub.server.MemberPreferences
import com.telvania.chat.stub.server.StubServer
import com.telvania.chat.waitFor
import com.telvania.chat.waitForText
import java.time.Instant
import java.util.UUID
import java.util.concurrent.CountDownLatch
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The main screen's list jobs, each through the program against the stand-in backend. */
@RunWith(RobolectricTestRunner::class)
class MainListJobsTest {
    @get:Rule(order = 0)
    val compose = programComposeRule()

    @get:Rule(order = 1)
    val program = ProgramRule()

    private val backend = StubServer.backend
    /**
     * !! fails at once on a name the backend does not know.
     */
    private fun id(name: String) = synchronized(backend) { backend.userByName(name)!!.user.id }
    /**
     * Lazy, so the lookup runs on first use inside a test, not when the class is built.
     */
    private val aliceId by lazy { id("alice") }
    /**
     * Set when signInAlice launches the program, and used later to reach the nav controller.
     */
    private lateinit var activity: MainActivity

    private fun signInAlice() {
        program.launch().onActivity { activity = it }
        compose.signIn("alice", "alice-password-1")
    }

    /** A conversation of alice with [others], holding [texts] sent by the first of them, unread. */
    private fun conversationWith(vararg others: String, title: String? = null, texts: List<String> = emptyList()): String =
        synchronized(backend) {
            val now = Instant.now()
            // With no title this is a DIRECT conversation with alice among its members. With a
            // title it is a GROUP whose members leave alice out, so the invitation test can add
            // her.
            val record = ConversationRecord(
                Conversation(UUID.randomUUID().toString(), if (title == null) "DIRECT" else "GROUP", title = title, createdAt = now.toString(), updatedAt = now.toString()),
            )
            (listOf("alice") + others).map { backend.userByName(it)!! }.filter { title == null || it.user.id != aliceId }
                .forEach { record.members[it.user.id] = ConversationMember(it.publicUser, joinedAt = now.toString()) }
            // The first other user sends every text. first() throws if no other user is given.
            val sender = backend.userByName(others.first())!!.publicUser
            // Sequence numbers start at 1, and each text is a second later than the one before.
            // Two texts get seqs 1 and 2, and the last is the newest.
            texts.forEachIndexed { index, text ->
                record.messages += Message(UUID.randomUUID().toString(), record.conversation.id, index + 1L, sender = sender, text = text, createdAt = now.plusSeconds(index + 1L).toString())
            }
            backend.conversations[record.conversation.id] = record
            record.conversation.id
        }

    /**
     * Alice's preferences in the conversation, or defaults when she has none yet, so waits can
     * poll before anything is set.
     */
    private fun preferences(conversationId: String): MemberPreferences =
        synchronized(backend) { backend.conversations[conversationId]!!.preferences[aliceId] ?: MemberPreferences() }

    /** Calls the stand-in's API as [username] would from their own app. */
    private fun callAs(username: String, method: String, path: String, body: Any) {
        // Opens a session for that user, apart from the app's signed-in one.
        val token = synchronized(backend) { backend.openSession(backend.userByName(username)!!, "test").accessToken }
        val request = Request.Builder().url(StubServer.start() + path).header("Authorization", "Bearer $token")
            .method(method, backend.gson.toJson(body).toRequestBody("application/json".toMediaType())).build()
        // Fails the test, with the response body as the message, unless the status is a success.
        OkHttpClient().newCall(request).execute().use { assertTrue(it.body?.string(), it.isSuccessful) }
    }

    /**
     * Waits until no node shows the text at all.
     */
    private fun gone(text: String) = compose.waitFor { compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

    /** Clicks the [index]th control showing [text] once it is enabled: the lists' controls wait while an action runs. */
    private fun click(text: String, index: Int = 0) {
        val control = hasText(text) and hasClickAction() and isEnabled()
        // Counted again on each poll, so index 1 waits for a second enabled match.
        compose.waitFor { compose.onAllNodes(control).fetchSemanticsNodes().size > index }
        compose.onAllNodes(control)[index].performClick()
    }

    /** Opens a conversation's long-press menu and picks [item]. */
    private fun menu(row: String, item: String) {
        // Long-presses through the semantics action. onNodeWithText fails if more than one node
        // shows the row text.
        compose.onNodeWithText(row).performSemanticsAction(SemanticsActions.OnLongClick)
        click(item)
    }

    @Test
    fun conversationsShowUnreadAndArePinnedMutedClearedArchivedHiddenAndDeleted() {
        val bobChat = conversationWith("bob", texts = listOf("在吗", "晚上见"))
        val carolChat = conversationWith("carol", texts = listOf("你好"))
        // The first full sync asks for the events once it has stored the list it fetched; a pin
        // answered before that store would be replaced by the older list.
        val synced = CountDownLatch(1)
        // Runs as the server receives each request, and counts down at the first events sync.
        StubServer.beforeDispatch = { if (it.requestUrl?.encodedPath == "/api/v1/events/sync") synced.countDown() }
        signInAlice()
        compose.waitForText("晚上见")
        // 2 is bob's unread count from his two texts, and 1 is carol's.
        compose.waitForText("2")
        compose.onNodeWithText("1").assertExists()

        // Holds the pin until the latch has opened.
        compose.waitFor { synced.count == 0L }
        menu("bob", "置顶")
        compose.waitFor { preferences(bobChat).pinnedAt != null }
        compose.waitFor { compose.onAllNodesWithContentDescription("置顶").fetchSemanticsNodes().isNotEmpty() }
        // A do-not-disturb conversation shows a dot instead of its count.
        menu("bob", "消息免打扰")
        compose.waitFor { preferences(bobChat).doNotDisturb }
        gone("2")
        compose.onNodeWithContentDescription("免打扰").assertExists()

        menu("carol", "清空聊天记录")
        gone("你好")
        // Clearing records the newest seq seen: 1, for carol's one message.
        assertEquals(1L, preferences(carolChat).clearedSeq)
        menu("carol", "归档会话")
        gone("carol")
        menu("bob", "隐藏会话")
        // With carol archived and bob hidden, the default list is empty.
        compose.waitForText("暂无会话")
        assertTrue(preferences(carolChat).archivedAt != null && preferences(bobChat).hiddenAt != null)

        compose.onNodeWithContentDescription("筛选").performClick()
        // The hidden filter shows bob again, so he can be deleted.
        compose.onNodeWithText("已隐藏").performClick()
        menu("bob", "删除会话")
        // Deleting asks for confirmation first.
        click("删除")
        compose.waitForText("没有已隐藏的会话")
        assertTrue(preferences(bobChat).deletedAt != null)
    }

    @Test
    fun contactsAreListedDeletedAndOpenADirectChat() {
        // bob and carol are alice's contacts before launch.
        synchronized(backend) { listOf("bob", "carol").forEach { backend.addContacts(aliceId, id(it)) } }
        signInAlice()
        click("通讯录")
        compose.waitForText("我的联系人 · 2")
        compose.waitForText("@carol")

        // The more button inside carol's row, found through its parent.
        compose.onNode(hasContentDescription("更多") and hasParent(hasText("carol"))).performClick()
        compose.onNodeWithText("删除联系人").performClick()
        compose.waitForText("我的联系人 · 1")
        gone("@carol")
        // After deleting, neither side lists the other as a contact.
        assertTrue(synchronized(backend) { !backend.areContacts(aliceId, id("carol")) && !backend.areContacts(id("carol"), aliceId) })

        val nav = activity.navController()
        compose.onNodeWithText("@bob").performClick()
        compose.waitFor { nav.currentBackStackEntry?.destination?.route == "chat/{id}" }
        // Tapping a contact opens a direct chat. The backend then holds exactly one DIRECT
        // conversation, with alice and bob as members, whose id is the route argument.
        val direct = synchronized(backend) { backend.conversations.values.single { it.conversation.type == "DIRECT" } }
        assertEquals(setOf(aliceId, id("bob")), direct.members.keys)
        assertEquals(direct.conversation.id, nav.currentBackStackEntry!!.arguments!!.getString("id"))
    }

    @Test
    fun friendRequestsFromOthersAreAcceptedOrDeclinedAndOwnOnesWait() {
        // dave exists only for this test, so alice's request to him stays pending.
        synchronized(backend) { backend.addUser("dave", "dave-password-4") }
        // Sent before launch, so alice's own request is on her list as waiting.
        callAs("alice", "POST", "/api/v1/contacts", UserIdRequest(id("dave")))
        signInAlice()
        click("通讯录")
        click("新的朋友")
        // The same text is clicked again on the screen the first click opened.
        click("新的朋友")
        compose.waitForText("dave")
        compose.onNodeWithText("等待验证").assertExists()

        // Requests sent while alice looks reach her list over the socket, the newest first.
        callAs("bob", "POST", "/api/v1/contacts", UserIdRequest(aliceId))
        compose.waitForText("bob")
        callAs("carol", "POST", "/api/v1/contacts", UserIdRequest(aliceId))
        compose.waitForText("carol")
        // Newest first puts carol above bob, so the second accept is bob's.
        click("接受", 1)
        compose.waitFor { synchronized(backend) { backend.areContacts(id("bob"), aliceId) } }
        gone("bob")
        // The only decline left is carol's.
        click("拒绝")
        compose.waitForText("暂无好友申请")
        // Keyed by sender name, so alice's own request shows PENDING.
        val answered = synchronized(backend) { backend.friendRequests.values.associate { backend.users[it.senderId]!!.user.username to it.status } }
        assertEquals(mapOf("alice" to "PENDING", "bob" to "ACCEPTED", "carol" to "DECLINED"), answered)
    }

    @Test
    fun groupInvitationsAreAcceptedOrDeclined() {
        val now = Instant.now()
        val hike = conversationWith("bob", title = "周末爬山")
        val books = conversationWith("carol", title = "读书会")
        synchronized(backend) {
            // The hike invitation is a minute older than the book club's.
            listOf(InvitationRecord("i1", hike, id("bob"), aliceId, now.minusSeconds(60)), InvitationRecord("i2", books, id("carol"), aliceId, now))
                .forEach { backend.invitations[it.id] = it }
        }
        signInAlice()
        click("通讯录")
        click("新的朋友")
        click("群聊邀请")
        compose.waitForText("读书会")
        compose.onNodeWithText("bob 邀请你加入群聊").assertExists()
        // Newest first: the hike's invitation is the second row.
        click("接受", 1)
        compose.waitForText("已加入")
        // The decline left belongs to the book club.
        click("拒绝")
        compose.waitForText("已处理")
        synchronized(backend) {
            assertEquals(listOf("ACCEPTED", "DECLINED"), listOf("i1", "i2").map { backend.invitations[it]!!.status })
            // Accepting added alice to the hike, while declining left the book club with carol
            // alone.
            assertEquals(setOf(id("bob"), aliceId), backend.conversations[hike]!!.members.keys)
            assertEquals(setOf(id("carol")), backend.conversations[books]!!.members.keys)
        }
        // The joined group reaches the conversation list.
        click("聊天")
        compose.waitForText("周末爬山")
    }

    @Test
    fun noticesAreListedAndAWithdrawalReachesTheList() {
        val now = Instant.now()
        val update = SystemNotice("n1", title = "版本更新", body = "新版本已上线", publishedAt = now.minusSeconds(60).toString())
        val holiday = SystemNotice("n2", type = "ANNOUNCEMENT", title = "春节放假安排", body = "客服暂停", publishedAt = now.toString())
        // update is published a minute before holiday.
        synchronized(backend) { backend.notices += listOf(update, holiday) }
        signInAlice()
        click("通讯录")
        click("新的朋友")
        // Scrolls the list until the older notice shows.
        compose.scrollToWhenShown(hasScrollAction(), hasText("版本更新"))
        compose.waitForText("春节放假安排")
        compose.onNodeWithText("公告").assertExists()

        synchronized(backend) {
            // The first notice becomes a withdrawn copy, and an event recorded for alice names it,
            // so the shown list can change without a reload.
            backend.notices[0] = update.copy(status = "WITHDRAWN", withdrawnAt = Instant.now().toString())
            backend.record(aliceId, "notice.withdrawn", mapOf("noticeId" to "n1"))
        }
        compose.scrollToWhenShown(hasScrollAction(), hasText("版本更新"))
        compose.waitForText("已撤回")
    }
}
