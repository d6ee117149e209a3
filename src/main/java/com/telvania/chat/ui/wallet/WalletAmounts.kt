/*
 * Converts between yuan amounts typed by the user and integer cent strings using BigInteger, so
 * large amounts avoid floating-point rounding. Input can be checked keystroke by keystroke,
 * converted once complete, and cents are shown back as yuan with two decimals.
 */
package com.telvania.chat.ui.wallet

import java.math.BigInteger

object WalletAmounts {
    private val hundred = BigInteger.valueOf(100)
    /**
     * Accepts half-typed entries such as "12." or ".5" but rejects a third decimal digit.
     */
    private val partialYuan = Regex("""(?:\d+(?:\.\d{0,2})?|\.\d{0,2})""")
    private val completeYuan = Regex("""(\d+)(?:\.(\d{1,2}))?""")
    private val integerCents = Regex("""-?\d+""")

    fun isYuanInput(value: String): Boolean = value.isEmpty() || value.matches(partialYuan)

    fun yuanToCents(value: String): String? {
        val match = completeYuan.matchEntire(value) ?: return null
        val yuan = BigInteger(match.groupValues[1])
        // Example: "12.5" gives yuan 12 and fraction "50", so 1250 cents.
        val fraction = match.groupValues[2].padEnd(2, '0').ifEmpty { "00" }
        return yuan.multiply(hundred).add(BigInteger(fraction)).toString()
    }

    fun formatCents(value: String): String {
        require(value.matches(integerCents)) { "金额分必须是整数字符串" }
        val cents = BigInteger(value)
        val (yuan, fraction) = cents.abs().divideAndRemainder(hundred)
        val sign = if (cents.signum() < 0) "-" else ""
        return "$sign$yuan.${fraction.toString().padStart(2, '0')}"
    }

    fun formatSignedCents(value: String): String {
        val formatted = formatCents(value)
        return if (BigInteger(value).signum() > 0) "+$formatted" else formatted
    }
}
