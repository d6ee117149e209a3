/*
 * Drives the wallet screen from launch: binding a payout card, asking for a withdrawal, and the
 * refusals a withdrawal can get. Each test credits alice's wallet in StubServer.backend before
 * launch; openWallet then signs in, opens the wallet and waits for the expected balance. The
 * backend also completes a withdrawal or sets a bank card directly, and the app shows the change
 * through its notices or a refresh. acknowledge waits for each message box and closes it, and must
 * be called before the next action.
 */
package com.telvania.chat.ui.wallet

import com.telvania.chat.tapWhenEnabled
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.telvania.chat.ProgramRule
import com.telvania.chat.scrollToWhenShown
import com.telvania.chat.data.api.WalletBankCard
import com.telvania.chat.openOnMeTab
import com.telvania.chat.programComposeRule
import com.telvania.chat.signIn
import com.telvania.chat.waitFor
import com.telvania.chat.stub.server.StubServer
import com.telvania.chat.stub.server.completeWithdrawal
import com.telvania.chat.stub.server.creditWallet
import com.telvania.chat.waitForText
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The wallet job and its withdrawal rules, from the program's start against the stand-in backend. */
@RunWith(RobolectricTestRunner::class)
class WalletJobsTest {
    @get:Rule(order = 0)
    val compose = programComposeRule()

    @get:Rule(order = 1)
    val program = ProgramRule()

    private val backend = StubServer.backend

    /**
     * The user id of alice, looked up again on each read, which the wallet helpers take as the
     * key.
     */
    private val alice: String get() = synchronized(backend) { backend.userByName("alice")!!.user.id }

    /**
     * Requiring a click action separates the withdraw button from any plain text with the same
     * label.
     */
    private val withdrawButton = hasText("申请提现") and hasClickAction()

    private fun openWallet(balance: String) {
        program.launch()
        compose.signIn("alice", "alice-password-1")
        compose.openOnMeTab("钱包")
        // Waiting for the balance means the wallet has loaded before the test acts on it.
        compose.waitForText(balance)
    }

    private fun scrollTo(matcher: SemanticsMatcher) = compose.scrollToWhenShown(hasScrollToNodeAction(), matcher)

    /** Waits for the message box to show [message] and closes it. */
    private fun acknowledge(message: String) {
        compose.waitForText(message)
        // The box has to be closed, or it covers the controls the next step needs.
        compose.onNodeWithText("知道了").performClick()
    }

    @Test
    fun aWithdrawalToTheBoundCardIsFrozenAndThenPaidOut() {
        synchronized(backend) {
            // Amounts are credited in cents: 10,000 + 5,000 = 15,000, shown as ¥ 150.00.
            backend.creditWallet(alice, 10_000, "活动奖励")
            backend.creditWallet(alice, 5_000, "补发奖励")
        }
        openWallet("¥ 150.00")
        scrollTo(hasText("绑定收款银行卡"))
        compose.onNodeWithText("绑定收款银行卡").performClick()
        compose.onNodeWithText("持卡人姓名").performTextInput("张三")
        // The card number is typed with spaces and a dash; the masked card shown afterwards keeps
        // only the last four digits.
        compose.onNodeWithText("银行卡号").performTextInput("6222 0200-1234 5678")
        compose.onNodeWithText("银行名称").performTextInput("工商银行")
        compose.onNodeWithText("当前账号密码").performTextInput("alice-password-1")
        compose.onNodeWithText("确认绑定").performClick()
        acknowledge("银行卡已绑定")
        compose.waitForText("工商银行 · **** **** **** 5678")

        scrollTo(withdrawButton)
        compose.onNode(withdrawButton).performClick()
        // Withdrawing 50 of 150 leaves 100.00 available and freezes 50.00 until payout.
        compose.onNodeWithText("提现金额（元）").performTextInput("50")
        compose.onNodeWithText("当前账号密码").performTextInput("alice-password-1")
        compose.onNodeWithText("确认提现").performClick()
        acknowledge("提现申请已提交，等待人工打款")
        scrollTo(hasText("¥ 100.00"))
        compose.onNodeWithText("冻结中 ¥ 50.00").assertExists()

        val withdrawal = synchronized(backend) { backend.wallets.of(alice).withdrawals.single() }
        // The backend finishes the payout with a reference number, and the app has to show the
        // success without a user action.
        synchronized(backend) { backend.completeWithdrawal(alice, withdrawal.id, "PAY-001") }
        acknowledge("提现成功")
        scrollTo(hasText("打款参考号：PAY-001"))
        scrollTo(hasText("原因：活动奖励"))
        scrollTo(hasText("原因：补发奖励"))
        // Once paid out, the frozen amount goes back to 0.00, and both credits stay listed with
        // their reasons.
        scrollTo(hasText("冻结中 ¥ 0.00"))
    }

    @Test
    fun aWithdrawalNeedsABoundCardAndIsRefusedBelowTheMinimumOverTheBalanceOrWithAWrongPassword() {
        // 2,000 cents gives a balance of ¥ 20.00.
        synchronized(backend) { backend.creditWallet(alice, 2_000, "活动奖励") }
        openWallet("¥ 20.00")
        scrollTo(withdrawButton)
        // Without a bound card the withdraw button stays disabled.
        compose.onNode(withdrawButton).assertIsNotEnabled()
        synchronized(backend) {
            // The card is set on the server only, so the app shows it only after a refresh.
            backend.wallets.of(alice).bankCard = WalletBankCard("工商银行", null, "张*", "**** **** **** 5678", "5678", "2026-01-01T00:00:00Z")
        }
        // The button is disabled while the opening refresh still runs.
        compose.tapWhenEnabled(hasContentDescription("刷新"))
        compose.waitForText("工商银行 · **** **** **** 5678")

        scrollTo(withdrawButton)
        // With the card known the button is enabled, and the dialog opens.
        compose.onNode(withdrawButton).assertIsEnabled().performClick()
        compose.onNodeWithText("当前账号密码").performTextInput("alice-password-1")
        // 9.99 is under the minimum of 10 and 20.01 is over the 20.00 balance, so each is refused
        // with its own message.
        for ((amount, refusal) in listOf("9.99" to "单次提现最低 10 元", "20.01" to "提现金额不能超过可用余额")) {
            compose.onNodeWithText("提现金额（元）").performTextClearance()
            compose.onNodeWithText("提现金额（元）").performTextInput(amount)
            compose.onNodeWithText("确认提现").performClick()
            acknowledge(refusal)
        }
        compose.onNodeWithText("提现金额（元）").performTextClearance()
        // 20 is within both limits, so only the wrong password that follows can cause a refusal.
        compose.onNodeWithText("提现金额（元）").performTextInput("20")
        compose.onNodeWithText("当前账号密码").performTextClearance()
        compose.onNodeWithText("当前账号密码").performTextInput("not-the-password")
        compose.onNodeWithText("确认提现").performClick()
        acknowledge("密码错误")
        // None of the refused attempts may leave a withdrawal on the server.
        assertEquals(emptyList<Any>(), synchronized(backend) { backend.wallets.of(alice).withdrawals })
    }
}
