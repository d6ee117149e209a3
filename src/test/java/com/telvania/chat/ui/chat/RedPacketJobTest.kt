/*
 * Drives red packets through the whole app. Alice fills the composer in a group, and the backend's
 * red packet store is read to find what was created. Bob claims a share through a direct API call,
 * and alice then opens the packet and claims the rest on screen. A second case switches the create
 * feature off in the backend before sign-in. It then checks that the composer's menu no longer
 * offers red packets once the client's config shows the feature off.
 */
package com.telvania.chat.ui.chat

import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.google.gson.Gson
import com.telvania.chat.data.api.ClientFeatures
import com.telvania.chat.data.api.RedPacketClaimResult
import com.telvania.chat.ui.wallet.WalletAmounts
import com.telvania.chat.signIn
import com.telvania.chat.waitFor
import com.telvania.chat.scrollToWhenShown
import com.telvania.chat.waitForText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** From the program's start: alice sends a red packet in a group, bob claims a share, alice the last one. */
@RunWith(RobolectricTestRunner::class)
class RedPacketJobTest : ChatProgramTest() {
    @Test
    fun aPacketIsSentClaimedByBothMembersAndItsDetailsListTheClaim() {
        conversation("GROUP", "红包群", "alice", "bob")
        openChat("红包群")
        composerAction("红包")
        // 0.01 over two shares is half a cent each, which the check below refuses.
        compose.onNodeWithText("总金额（元）").performTextInput("0.01")
        compose.onNodeWithText("红包个数").performTextInput("2")
        compose.onNodeWithText("账号密码").performTextInput("alice-password-1")
        compose.onNodeWithText("发送").performClick()
        // Two shares need two cents: refused before anything is sent.
        compose.waitForText("总金额必须保证每份至少 1 分")
        compose.onNodeWithText("总金额（元）").performTextClearance()
        compose.onNodeWithText("总金额（元）").performTextInput("0.03")
        compose.onNodeWithText("发送").performClick()
        // The password field leaving the screen shows the send dialog has closed.
        until { hasNo("账号密码") }
        compose.waitForText("点击领取")
        // single() also checks that the refused first attempt created no packet.
        val packet = synchronized(backend) { backend.redPackets.packets.values.single() }
        // The accepted entry: 0.03 yuan is 3 cents, split into 2 shares.
        assertEquals(3L to 2, packet.totalCents to packet.totalCount)

        // Bob claims a share on his own device.
        val bobs = Gson().fromJson(call("bob", "POST", "/api/v1/red-packets/${packet.id}/claim", "{}"), RedPacketClaimResult::class.java)
        // Alice gets what bob's share left of the 3 cents. With two shares of at least a cent
        // each, bob got 1 or 2, so alice gets 2 or 1.
        val alicesCents = 3 - bobs.claim.amountCents.toLong()
        compose.onNodeWithText("拼手气红包").performClick()
        compose.waitForText("alice的红包")
        compose.onNodeWithContentDescription("開，领取红包").performClick()
        compose.waitForText("领取记录")
        // The amount heads the details and stands in alice's claim row; the bubble shows it claimed.
        val amount = "¥" + WalletAmounts.formatCents(alicesCents.toString())
        // The details can run past the screen, so the list holding the claim record heading is
        // scrolled until alice's row shows.
        compose.scrollToWhenShown(hasScrollAction() and hasAnyDescendant(hasText("领取记录")), hasText("alice"))
        // Exactly two nodes show the amount; a third would make the wait go on.
        compose.waitFor { compose.onAllNodesWithText(amount).fetchSemanticsNodes().size == 2 }
        compose.waitForText("红包已领完")
        compose.waitForText("已领取")
    }

    @Test
    fun theComposerOffersNoRedPacketWhileTheServerPausesThem() {
        // Switched off before launch, so the first config the client fetches already has the
        // feature off.
        synchronized(backend) { backend.features[ClientFeatures.RED_PACKETS_CREATE] = false }
        direct("bob")
        program.launch().onActivity { activity ->
            compose.signIn("alice", "alice-password-1")
            // Waits on the client's own config, so the menu check below runs after the feature is
            // known to be off.
            compose.waitFor { !activity.clientConfigManager.isEnabled(ClientFeatures.RED_PACKETS_CREATE) }
        }
        openFromList("bob")
        compose.onNodeWithContentDescription("更多").performClick()
        // Waiting for another menu entry shows the menu is open, so the missing red packet entry
        // counts.
        compose.waitForText("名片")
        assertTrue(hasNo("红包"))
    }
}
