/*
 * Tests RedPacketRules without any UI. validate turns the composer's strings into a
 * ValidatedRedPacket of cents and share count. It throws IllegalArgumentException carrying the
 * message the screen shows, and each case compares that message. visibleClaims filters a packet's
 * claims by the viewing user.
 */
package com.telvania.chat.ui.chat

import com.telvania.chat.data.api.PublicUser
import com.telvania.chat.data.api.RedPacketClaim
import com.telvania.chat.data.api.RedPacketDetails
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

/** The limits RedPacketRules puts on what the red packet composer sends. */
class RedPacketRulesTest {
    /**
     * The defaults form a valid one-share lucky packet in a group, so each case changes only the
     * field it tests. The call passes dissolved ahead of the packet fields, in the order validate
     * takes them.
     */
    private fun validate(
        conversationType: String? = "GROUP",
        type: String = "LUCKY",
        amount: String = "1",
        count: String = "1",
        password: String = "secret",
        dissolved: Boolean = false,
        displayAmount: String = "",
        customDisplay: Boolean = false,
    ) = RedPacketRules.validate(conversationType, dissolved, type, amount, count, password, displayAmount, customDisplay)

    /**
     * Returns the refusal text, so cases compare what the user would see. assertThrows fails the
     * test if nothing is thrown.
     */
    private fun refusal(block: () -> Unit): String = assertThrows(IllegalArgumentException::class.java, block).message!!

    @Test
    fun aDirectChatTakesOneDirectedShare() {
        // 10.5 yuan becomes the string "1050" cents, with one share.
        assertEquals(ValidatedRedPacket("1050", 1), validate("DIRECT", "DIRECT", "10.5"))
        assertEquals("单聊仅支持定向红包", refusal { validate("DIRECT", "LUCKY") })
        assertEquals("单聊定向红包个数必须为 1", refusal { validate("DIRECT", "DIRECT", count = "2") })
    }

    @Test
    fun aGroupSplitsAtLeastACentAShareOfANormalOrLuckyPacket() {
        // Five cents over five shares is one cent each, the least that passes. Four cents over
        // five shares fails on the next line.
        assertEquals(ValidatedRedPacket("5", 5), validate(amount = "0.05", count = "5"))
        assertEquals("总金额必须保证每份至少 1 分", refusal { validate(type = "NORMAL", amount = "0.04", count = "5") })
        // A directed packet belongs to direct chats only.
        assertEquals("群聊仅支持普通红包或拼手气红包", refusal { validate(type = "DIRECT") })
    }

    @Test
    fun amountsHaveAtMostTwoDecimalsAndCountsArePositive() {
        // Cents beyond a Long are compared without overflowing.
        assertEquals("1234567890123456789000", validate(amount = "12345678901234567890").amountCents)
        assertEquals("请输入有效的人民币总金额，最多两位小数", refusal { validate(amount = "1.234") })
        assertEquals("红包总金额必须大于 0 元", refusal { validate(amount = "0.00") })
        // Zero and a fraction are refused with the same message.
        assertEquals("红包个数必须是正整数", refusal { validate(count = "0") })
        assertEquals("红包个数必须是正整数", refusal { validate(count = "1.5") })
    }

    @Test
    fun nothingIsSentUnloadedDissolvedOrWithoutThePassword() {
        assertEquals("会话信息尚未加载，请稍后重试", refusal { validate(conversationType = null) })
        assertEquals("已解散的会话不能发送红包", refusal { validate(dissolved = true) })
        // An empty password is refused before anything is sent.
        assertEquals("请输入当前账号密码", refusal { validate(password = "") })
    }

    @Test
    fun aDisplayAmountNeedsItsPermissionAndAPositiveAmount() {
        // Without the permission, any display amount is refused.
        assertEquals("当前账号没有自定义红包展示金额权限", refusal { validate(displayAmount = "8.88") })
        // With the permission, 8.88 becomes "888" cents.
        assertEquals("888", validate(displayAmount = "8.88", customDisplay = true).displayAmountCents)
        // Zero is refused as a display amount even with the permission.
        assertEquals("请输入有效的展示金额，最多两位小数", refusal { validate(displayAmount = "0", customDisplay = true) })
    }

    @Test
    fun theDetailsListOnlyTheCurrentUsersClaims() {
        val details = RedPacketDetails(claims = listOf("a", "b").map { RedPacketClaim(id = it, user = PublicUser(id = it)) })
        // Only the claim whose user id matches the viewer is kept. With no viewer, none is.
        assertEquals(listOf("b"), RedPacketRules.visibleClaims(details, "b").map { it.id })
        assertEquals(emptyList<RedPacketClaim>(), RedPacketRules.visibleClaims(details, null))
    }
}
