/*
 * Runs chat jobs as alice on top of ChatProgramTest's helpers, which set up conversations and
 * messages, open chats, pick message-menu actions and wait with until. Each test acts through the
 * UI and then waits until the backend's stored state shows the result, reading that state inside
 * synchronized(backend). Other users take part through direct HTTP calls with call and say. In the
 * receipts test bob also holds his own WebSocket, opened with his token. Screen text and backend
 * state are checked together, so a result that only appears locally or only on the server fails
 * the test.
 */
package com.telvania.chat.ui.chat

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.telvania.chat.data.api.Message
import com.telvania.chat.data.api.MessageReaction
import com.telvania.chat.data.local.AppearanceStore
import com.telvania.chat.data.local.BackgroundSelection
import com.telvania.chat.data.local.TokenStore
import com.telvania.chat.programRepository
import com.telvania.chat.stub.server.StubServer
import com.telvania.chat.waitForText
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The chat screen's jobs, each from the program's start. */
@RunWith(RobolectricTestRunner::class)
class ChatJobsTest : ChatProgramTest() {
    @Test
    fun openingAChatShowsTheLatestPageLoadsOlderOnesAndMarksItRead() {
        val chat = direct("bob")
        // Forty messages are more than the first page shows, so the oldest is missing until older
        // pages load.
        history(chat, "bob", *(1..40).map { "历史消息 $it" }.toTypedArray())
        openChat("bob")
        compose.waitForText("历史消息 40")
        assertTrue(hasNo("历史消息 1"))
        scrollTo("查看更早的消息")
        compose.onNodeWithText("查看更早的消息").performClick()
        scrollTo("历史消息 1")
        // alice's read mark reaches 40, matching the last of the 40 seeded messages.
        until { synchronized(backend) { backend.conversations.getValue(chat).members.getValue(id("alice")).lastReadSeq } == 40L }
    }

    @Test
    fun aMessageIsSentAsAReplyWithMentionsThenEditedAndRevoked() {
        val chat = conversation("GROUP", "项目群", "alice", "bob", "carol")
        history(chat, "bob", "早上好")
        openChat("项目群")
        menu("早上好", "回复")
        type("收到")
        send()
        until { messages(chat).any { it.text == "收到" } }
        // The reply points at the original message's id.
        assertEquals(message(chat, "早上好").id, message(chat, "收到").replyTo?.id)

        composerAction("@成员")
        compose.onNodeWithText("@bob").performClick()
        type("看一下")
        send()
        until { messages(chat).any { it.text == "@bob 看一下" } }
        // Picking @bob prefixes the text and records bob's id as the only mention.
        assertEquals(listOf(id("bob")), message(chat, "@bob 看一下").mentionUserIds)

        composerAction("@全体成员")
        type("开会")
        send()
        until { messages(chat).any { it.text == "@全体成员 开会" } }
        // The mention-all action sets the mentionAll flag on the stored message.
        assertTrue(message(chat, "@全体成员 开会").mentionAll)

        // Edits start only once nothing shows as sending, so the menu acts on messages the server
        // has stored.
        until { hasNo("发送中") }
        menu("收到", "编辑")
        compose.onNode(hasSetTextAction()).performTextClearance()
        type("收到了")
        send()
        // The composer's placeholder returning shows the edit was sent and the field emptied.
        compose.waitForText("输入消息")
        // single() shows the edit replaced the text rather than adding a message, and editedAt is
        // set.
        assertTrue(messages(chat).single { it.text == "收到了" }.editedAt != null)

        menu("收到了", "撤回")
        compose.waitForText("撤回消息")
        // The wait lasts until one 撤回 node is left, the dialog's button, so the click below has a
        // single target.
        until { compose.onAllNodesWithText("撤回").fetchSemanticsNodes().size == 1 }
        compose.onNodeWithText("撤回").performClick()
        compose.waitForText("消息已撤回")
        assertTrue(messages(chat).none { it.text == "收到了" })
    }

    @Test
    fun aMessageGetsAReactionAPinReadReceiptsAndTypingBothWays() {
        val chat = direct("bob")
        history(chat, "bob", "周末去爬山吗")
        history(chat, "alice", "我有空")
        // Frames arrive on OkHttp's thread, so every access to the list is synchronized.
        val bobFrames = mutableListOf<String>()
        val bobSocket = http.newWebSocket(
            Request.Builder().url(StubServer.start().replace("http", "ws") + "/api/v1/ws").header("Authorization", "Bearer ${token("bob")}").build(),
            object : WebSocketListener() {
                override fun onMessage(webSocket: WebSocket, text: String) {
                    synchronized(bobFrames) { bobFrames += text }
                }
            },
        )
        openChat("bob")
        menu("周末去爬山吗", "👍")
        compose.waitForText("👍 1")
        // The reaction lists only alice as its reactor.
        assertEquals(listOf(MessageReaction("👍", listOf(id("alice")))), message(chat, "周末去爬山吗").reactions)

        menu("周末去爬山吗", "置顶")
        compose.waitForText("置顶消息")
        assertTrue(synchronized(backend) { backend.messaging.pins[chat].orEmpty().containsKey(message(chat, "周末去爬山吗").id) })

        // bob must be connected before he sends, or his typing frame would have nowhere to go.
        until { synchronized(backend) { backend.isConnected(id("bob")) } }
        bobSocket.send("""{"action":"typing","conversationId":"$chat","typing":true}""")
        compose.waitForText("bob 正在输入…")

        type("好的")
        // alice's typing reaches bob's socket before she sends: a frame naming typing and her id.
        until { synchronized(bobFrames) { bobFrames.any { "\"typing\"" in it && id("alice") in it } } }
        send()
        until { messages(chat).any { it.text == "好的" } }
        // Bob reads up to alice's earlier message: the answer to her send can still come in after
        // the receipt, and it would write the message back as unread.
        call("bob", "POST", "/api/v1/conversations/$chat/read", """{"lastReadSeq":2}""")
        until { compose.onAllNodesWithText("已读", substring = true).fetchSemanticsNodes().isNotEmpty() }
        menu("我有空", "已读详情")
        // The read details show bob with his read mark at 2.
        compose.waitForText("bob · 已读至 2")
        // Code 1000 closes bob's socket normally.
        bobSocket.close(1000, null)
    }

    @Test
    fun aMessageIsForwardedToAnotherConversation() {
        val fromBob = direct("bob")
        val withCarol = direct("carol")
        history(fromBob, "bob", "会议改到三点")
        openChat("bob")
        menu("会议改到三点", "转发")
        compose.waitForText("转发到")
        compose.onNodeWithText("carol").performClick()
        // The button's count shows one chosen target.
        compose.onNodeWithText("转发（1）").performClick()
        until { messages(withCarol).isNotEmpty() }
        val copy = messages(withCarol).single()
        assertEquals("会议改到三点", copy.text)
        assertEquals(id("alice"), copy.sender.id)
        // The copy is alice's own message and records the original as forwardedFrom.
        assertEquals(message(fromBob, "会议改到三点").id, copy.forwardedFrom?.id)
    }

    @Test
    fun contactAndLinkCardsAreSentAndAReceivedContactCardOpens() {
        val chat = direct("bob")
        // A contact card for carol is stored as coming from bob.
        store(chat, "bob", Message(type = "CONTACT", contactCard = user("carol").publicUser))
        openChat("bob")
        compose.waitForText("@carol")
        compose.onNodeWithText("@carol").performClick()
        // The card's relations load again as it opens; the button acts once they are in.
        until { compose.onAllNodes(hasText("添加好友") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("添加好友").performClick()
        // The request goes from alice to carol.
        until { synchronized(backend) { backend.friendRequests.values.any { it.senderId == id("alice") && it.receiverId == id("carol") } } }
        compose.onNodeWithText("关闭").performClick()
        letSnackbarGo("好友申请已发送")

        composerAction("名片")
        compose.onNodeWithText("发送").performClick()
        // Sending her own card stores a CONTACT message carrying alice's id.
        until { messages(chat).any { it.type == "CONTACT" && it.contactCard?.id == id("alice") } }
        // Waiting for the card dialog to close keeps the next composer action from landing on it.
        until { hasNo("发送名片") }

        composerAction("链接")
        compose.onNodeWithText("链接地址").performTextInput("https://example.org/page")
        compose.onNodeWithText("链接标题").performTextInput("示例页面")
        compose.onNodeWithText("发送").performClick()
        until { messages(chat).any { it.type == "LINK" } }
        compose.waitForText("链接卡片")
        val link = messages(chat).single { it.type == "LINK" }.linkCard!!
        // The link card keeps both the address and the title as typed.
        assertEquals("https://example.org/page" to "示例页面", link.url to link.title)
    }

    @Test
    fun aMessageOfADirectChatAndOneOfAGroupAreReported() {
        val chat = direct("bob")
        history(chat, "bob", "广告信息")
        val group = conversation("GROUP", "项目群", "bob", "alice", "carol")
        history(group, "carol", "刷屏内容")
        openChat("bob")
        menu("广告信息", "举报")
        compose.onNodeWithText("辱骂骚扰").performClick()
        compose.onNodeWithText("举报说明").performTextInput("一直发广告")
        compose.onNodeWithText("提交").performClick()
        compose.waitForText("举报已提交")
        val report = synchronized(backend) { backend.messaging.messageReports.single() }
        // In a direct chat the chosen category is stored as ABUSE, with the message id and the
        // typed description.
        assertEquals(listOf(message(chat, "广告信息").id, "ABUSE", "一直发广告"), listOf(report.messageId, report.category, report.description))

        back()
        openFromList("项目群")
        menu("刷屏内容", "举报")
        compose.onNodeWithText("举报说明").performTextInput("刷屏")
        compose.onNodeWithText("提交").performClick()
        until { synchronized(backend) { backend.messaging.conversationReports.isNotEmpty() } }
        val groupReport = synchronized(backend) { backend.messaging.conversationReports.single() }
        // A group report goes to conversationReports, with SPAM when no category is chosen and
        // carol as its subject.
        assertEquals(listOf(message(group, "刷屏内容").id, "SPAM", id("carol")), listOf(groupReport.messageId, groupReport.reasonCode, groupReport.subject?.id))
    }

    @Test
    fun chatSettingsPinTheChatSetAutoDeleteAndABackground() {
        val chat = direct("bob")
        openChat("bob")
        compose.onNodeWithContentDescription("聊天偏好设置").performClick()
        // The first toggle in the settings is the pin toggle, as the pinnedAt check shows.
        compose.onAllNodes(isToggleable())[0].performClick()
        until { synchronized(backend) { backend.conversations.getValue(chat).preferences[id("alice")]?.pinnedAt != null } }

        compose.onNodeWithText("消息自动删除").performClick()
        compose.onNodeWithText("24 小时").performClick()
        // 24 hours is stored as 86 400 seconds.
        until { synchronized(backend) { backend.conversations.getValue(chat).conversation.autoDeleteAfterSeconds } == 86_400L }

        compose.onNodeWithContentDescription("聊天偏好设置").performClick()
        compose.onNodeWithText("聊天背景").performClick()
        compose.onNodeWithText("海蓝").performClick()
        val context = RuntimeEnvironment.getApplication()
        val store = AppearanceStore(context, TokenStore(context))
        // The background is kept on the device as this chat's override, not on the backend.
        until { runBlocking { store.state.first().conversationOverrides[chat] } == BackgroundSelection.builtIn("OCEAN") }
        until { compose.onAllNodes(hasText("恢复默认背景") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("恢复默认背景").performClick()
        // Restoring the default removes the override entirely.
        until { runBlocking { store.state.first().conversationOverrides[chat] } == null }
    }

    @Test
    fun eventsReachTheOpenChatAndOtherChatsNotify() {
        val context = RuntimeEnvironment.getApplication()
        // Notification permission is granted so the notification below can be posted.
        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val chat = direct("bob")
        val other = direct("carol")
        openChat("bob")
        // A sync of the chat fetched before the edit would store the older text after it.
        until { !runBlocking { programRepository().messageSyncing(chat).first() } }
        say("bob", chat, "在吗")
        compose.waitForText("在吗")
        // bob edits through the API; the open chat shows the new text and the edited mark.
        call("bob", "PATCH", "/api/v1/conversations/$chat/messages/${message(chat, "在吗").id}", """{"text":"在吗？"}""")
        compose.waitForText("在吗？")
        compose.waitForText("已编辑")

        say("carol", other, "晚上聚餐")
        val notifications = shadowOf(context.getSystemService(NotificationManager::class.java))
        until {
            notifications.allNotifications.any {
                // The other chat's message arrives as a notification titled with its sender and
                // carrying its text.
                it.extras.getCharSequence(Notification.EXTRA_TITLE) == "carol" && it.extras.getCharSequence(Notification.EXTRA_TEXT) == "晚上聚餐"
            }
        }
    }

    @Test
    fun aMegaGroupShowsItsHotspotsAndASlowGroupCountsDown() {
        val mega = conversation("GROUP", "超大群聊", "bob", "alice", "carol") { it.copy(deliveryMode = "MEGA") }
        // A message stored with two reactors ranks first among the hotspots with two interactions.
        store(mega, "bob", Message(text = "热门话题", reactions = listOf(MessageReaction("👍", listOf(id("bob"), id("carol"))))))
        history(mega, "bob", "普通消息")
        // The slow group allows one message per 60 seconds.
        conversation("GROUP", "慢速群", "bob", "alice") { it.copy(slowModeSeconds = 60) }
        openChat("超大群聊")
        scrollTo("1. bob：热门话题 · 2 次互动")
        // carol's single reaction makes the ordinary message the second hotspot with one
        // interaction.
        call("carol", "PUT", "/api/v1/conversations/$mega/messages/${message(mega, "普通消息").id}/reactions", """{"emoji":"🎉"}""")
        scrollTo("2. bob：普通消息 · 1 次互动")

        back()
        openFromList("慢速群")
        type("第一条")
        send()
        // After the first send, the slow-mode countdown appears.
        until { compose.onAllNodesWithText("慢速模式：", substring = true).fetchSemanticsNodes().isNotEmpty() }
    }
}
