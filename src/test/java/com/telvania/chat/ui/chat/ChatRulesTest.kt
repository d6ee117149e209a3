package com.telvania.chat.ui.chat

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import com.telvania.chat.data.api.Message
import com.telvania.chat.data.sync.MentionRules
import com.telvania.chat.stub.server.StubServer
import com.telvania.chat.waitForText
import java.time.Instant
import kotlinx.coroutines.flow.first
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the chat jobs rest on, each with what they refuse. */
@RunWith(RobolectricTestRunner::class)
class ChatRulesTest : ChatProgramTest() {
    @Test
    fun aMentionNamesOnlyPickedMembersStillInTheTextAndEveryoneOnlyFromOwnersAndAdmins() {
        // "bob" at the start of "@bobby" does not count as a mention of bob.
        assertFalse(MentionRules.contains("@bobby 你好", "bob"))
        // bob is listed first, so bob owns the group and alice is a plain member.
        val group = conversation("GROUP", "项目群", "bob", "alice", "carol")
        openChat("项目群")
        composerAction("@成员")
        compose.onNodeWithText("@carol").performClick()
        // Clearing the field removes the picked "@carol" from the text, so the pick no longer
        // counts. The hand-typed "@bob" was never picked, so mentionUserIds stays empty.
        compose.onNode(hasSetTextAction()).performTextClearance()
        type("@bob 不算提醒")
        send()
        until { messages(group).any { it.text == "@bob 不算提醒" } }
        assertEquals(emptyList<String>(), message(group, "@bob 不算提醒").mentionUserIds)

        composerAction("@成员")
        compose.onNodeWithText("@carol").performClick()
        // type appends to what the picker inserted, so the text sent is "@carol " + "看这里".
        type("看这里")
        send()
        until { messages(group).any { it.text == "@carol 看这里" } }
        assertEquals(listOf(id("carol")), message(group, "@carol 看这里").mentionUserIds)

        compose.onNodeWithContentDescription("更多").performClick()
        // As a plain member, alice's menu offers no everyone entry, and the same text typed by
        // hand leaves mentionAll false.
        assertTrue(hasNo("@全体成员"))
        type("@全体成员 开会")
        send()
        until { messages(group).any { it.text == "@全体成员 开会" } }
        assertFalse(message(group, "@全体成员 开会").mentionAll)
    }

    @Test
    fun onlyALiveTextMessageIsEditedAndTheEditKeepsToTheGroupsLinkRule() {
        val group = conversation("GROUP", "项目群", "bob", "alice") { it.copy(linkMessagesEnabled = false) }
        history(group, "alice", "原文")
        // A contact card, not text, so its menu below offers forwarding but no editing. Tapping
        // reply closes that menu.
        store(group, "alice", Message(type = "CONTACT", contactCard = user("carol").publicUser))
        openChat("项目群")
        longPress("@carol")
        compose.waitForText("转发")
        assertTrue(hasNo("编辑"))
        compose.onNodeWithText("回复").performClick()

        menu("原文", "编辑")
        compose.onNode(hasSetTextAction()).performTextClearance()
        type("看 https://example.org")
        send()
        letSnackbarGo("群主已禁止普通成员发送链接")
        // The edit carrying a link was refused, so seq 1 still holds the original text. The
        // composer stays in edit mode for the next try.
        assertEquals("原文", messages(group).first().text)
        compose.onNode(hasSetTextAction()).performTextClearance()
        type("改好了")
        send()
        until { messages(group).first().text == "改好了" }
    }

    @Test
    fun slowModeHoldsTheNextMessageBackAndTakesTheServersRefusal() {
        // Slow mode is 60 seconds, but the app has no wait of its own before the first send.
        val group = conversation("GROUP", "慢速群", "bob", "alice") { it.copy(slowModeSeconds = 60) }
        openChat("慢速群")
        // The wait starts on the server only as the message comes in, as after a message from
        // alice's other device, so no refresh of the app's own can have fetched it before.
        StubServer.beforeDispatch = { request ->
            if (request.method == "POST" && request.path == "/api/v1/conversations/$group/messages") synchronized(backend) {
                val members = backend.conversations.getValue(group).members
                members[id("alice")] = members.getValue(id("alice")).copy(nextMessageAt = Instant.now().plusSeconds(60).toString())
            }
        }
        type("抢先发言")
        send()
        // The server refuses the POST, and the message shows as failed.
        until { compose.onAllNodesWithText("发送失败", substring = true).fetchSemanticsNodes().isNotEmpty() }
        // The countdown shown here comes from the refusal, since the app never fetched
        // nextMessageAt.
        until { compose.onAllNodesWithText("慢速模式：", substring = true).fetchSemanticsNodes().isNotEmpty() }
        type("再来一条")
        compose.onNodeWithContentDescription("发送").assertIsNotEnabled()
        // Neither message reached the backend.
        assertTrue(messages(group).isEmpty())
    }

    @Test
    fun readReceiptsShowOnlyWhereTheGroupLetsTheViewerSeeThem() {
        for ((title, role) in listOf("成员群" to "MEMBER", "管理群" to "ADMIN")) {
            // Receipts are limited to admins; the loop builds one group where alice is MEMBER and
            // one where she is ADMIN.
            val group = conversation("GROUP", title, "bob", "alice") { it.copy(readReceiptsAdminsOnly = true) }
            history(group, "alice", "$title 的消息")
            synchronized(backend) {
                val members = backend.conversations.getValue(group).members
                members[id("alice")] = members.getValue(id("alice")).copy(role = role)
                // lastReadSeq 1 equals the seq of the single history message, so bob counts as one
                // reader.
                members[id("bob")] = members.getValue(id("bob")).copy(lastReadSeq = 1)
            }
        }
        openChat("成员群")
        longPress("成员群 的消息")
        compose.waitForText("回复")
        assertTrue(hasNo("已读详情"))
        // As a member, alice sees neither the read count nor the details entry.
        assertTrue(compose.onAllNodesWithText("人已读", substring = true).fetchSemanticsNodes().isEmpty())
        compose.onNodeWithText("回复").performClick()

        back()
        openFromList("管理群")
        until { compose.onAllNodesWithText("1 人已读", substring = true).fetchSemanticsNodes().isNotEmpty() }
        menu("管理群 的消息", "已读详情")
        // The details list bob with the seq he read up to.
        compose.waitForText("bob · 已读至 1")
    }
}
