/*
 * Checks a red packet send form and turns it into a ValidatedRedPacket holding cent strings. It
 * throws IllegalArgumentException with a user-facing message at the first rule that fails. It also
 * formats a packet's display amount and narrows claim lists to the current user.
 */
package com.telvania.chat.ui.chat

import com.telvania.chat.data.api.RedPacket
import com.telvania.chat.data.api.RedPacketClaim
import com.telvania.chat.data.api.RedPacketDetails
import com.telvania.chat.ui.wallet.WalletAmounts
import java.math.BigInteger

object RedPacketRules {
    /**
     * 校验发红包的输入。
     * amountInput 和 displayAmountInput 为人民币元，校验通过后转成分。
     */
    fun validate(
        conversationType: String?,
        dissolved: Boolean,
        type: String,
        amountInput: String,
        countInput: String,
        password: String,
        displayAmountInput: String = "",
        customDisplayEnabled: Boolean = false
    ): ValidatedRedPacket {
        // Checks run in order, so a dissolved conversation or an empty password is reported before
        // any amount error.
        require(!dissolved) { "已解散的会话不能发送红包" }
        require(password.isNotEmpty()) { "请输入当前账号密码" }
        // A null from yuanToCents means the text is not a valid amount.
        val totalAmountCents = WalletAmounts.yuanToCents(amountInput)
            ?: throw IllegalArgumentException("请输入有效的人民币总金额，最多两位小数")
        // Cents are kept as a string and compared as a BigInteger, so large totals do not
        // overflow.
        val total = BigInteger(totalAmountCents)
        require(total > BigInteger.ZERO) { "红包总金额必须大于 0 元" }
        // Text that is not a number, or is out of Int range, gives null here; zero and negatives
        // fail the next check.
        val count = countInput.toIntOrNull() ?: throw IllegalArgumentException("红包个数必须是正整数")
        require(count > 0) { "红包个数必须是正整数" }

        // A null or unrecognised conversationType is treated as conversation data that has not
        // loaded yet.
        when (conversationType) {
            "DIRECT" -> {
                require(type == "DIRECT") { "单聊仅支持定向红包" }
                require(count == 1) { "单聊定向红包个数必须为 1" }
            }

            "GROUP" -> {
                require(type == "NORMAL" || type == "LUCKY") { "群聊仅支持普通红包或拼手气红包" }
                // Every share needs at least 1 cent: a 5-cent total with a count of 6 fails, and 6
                // with 6 passes.
                require(total >= BigInteger.valueOf(count.toLong())) { "总金额必须保证每份至少 1 分" }
            }

            else -> throw IllegalArgumentException("会话信息尚未加载，请稍后重试")
        }

        // Whitespace-only display input counts as empty, so it is accepted without the permission.
        require(customDisplayEnabled || displayAmountInput.isBlank()) {
            "当前账号没有自定义红包展示金额权限"
        }
        // The display amount must parse and be above zero; otherwise it stays null.
        val displayAmount = if (customDisplayEnabled && displayAmountInput.isNotBlank()) {
            WalletAmounts.yuanToCents(displayAmountInput)
                ?.takeIf { BigInteger(it) > BigInteger.ZERO }
                ?: throw IllegalArgumentException("请输入有效的展示金额，最多两位小数")
        } else {
            null
        }
        return ValidatedRedPacket(totalAmountCents, count, displayAmount)
    }

    fun cardDisplayAmount(packet: RedPacket?): String? = packet?.displayAmountCents?.let(WalletAmounts::formatCents)

    /**
     * 只返回当前用户自己的领取记录；未登录时返回空列表。
     */
    fun visibleClaims(details: RedPacketDetails?, currentUserId: String?): List<RedPacketClaim> =
        if (currentUserId.isNullOrBlank()) {
            emptyList()
        } else {
            // Null details or null claims give an empty list.
            details?.claims?.filter { it.user.id == currentUserId }.orEmpty()
        }
}
