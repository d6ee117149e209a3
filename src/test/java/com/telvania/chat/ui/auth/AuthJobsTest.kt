/*
 * Launches the program from its start and drives each account job through Compose: signing in,
 * registering from an invite link, two-factor sign-in, logging out and adding and switching
 * accounts. Each test then checks the outcome where it is stored: TokenStore for the current and
 * signed-in users, CredentialsStore and its preferences file for the remembered password,
 * AppLockStore for the PIN, and the backend's users and sessions. waitForMainOf waits on the
 * navigation argument rather than on screen text, because text can still come from the screen
 * being left.
 */
package com.telvania.chat.ui.auth

import android.content.Context
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.telvania.chat.MainActivity
import com.telvania.chat.ProgramRule
import com.telvania.chat.data.local.AppLockStore
import com.telvania.chat.data.local.CredentialsStore
import com.telvania.chat.data.local.RememberedCredentials
import com.telvania.chat.data.local.TokenStore
import com.telvania.chat.enterCredentials
import com.telvania.chat.openOnMeTab
import com.telvania.chat.navController
import com.telvania.chat.programComposeRule
import com.telvania.chat.signIn
import com.telvania.chat.stub.server.StubServer
import com.telvania.chat.stub.server.Totp
import com.telvania.chat.waitFor
import com.telvania.chat.waitForText
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The account jobs, each from the program's start against the stand-in backend. */
@RunWith(RobolectricTestRunner::class)
class AuthJobsTest {
    /**
     * The lower order makes this the outer rule, so the compose rule wraps ProgramRule.
     */
    @get:Rule(order = 0)
    val compose = programComposeRule()

    @get:Rule(order = 1)
    val program = ProgramRule()

    private val context = RuntimeEnvironment.getApplication()


    /**
     * Returns null while nobody is signed in.
     */
    private fun currentUser() = runBlocking { TokenStore(context).currentUser()?.username }

    @Test
    fun signingInRemembersThePasswordAndLandsOnTheMainScreen() {
        program.launch()
        compose.enterCredentials("alice", "alice-password-1")
        // The one toggle on the sign-in form is switched on before submitting, and the stored
        // credentials checked below depend on it.
        compose.onNode(isToggleable()).performClick()
        // Index 1 takes the second node labelled 登录; onNodeWithText would fail because the label
        // appears more than once.
        compose.onAllNodesWithText("登录")[1].performClick()
        // The contacts tab appears only on the main screen, so seeing it ends the wait.
        compose.waitForText("通讯录")
        assertEquals("alice", currentUser())
        // CredentialsStore gives back the exact username and password.
        assertEquals(RememberedCredentials("alice", "alice-password-1"), CredentialsStore(context).read())
        // The password is not kept in plain text.
        val stored = context.getSharedPreferences("remembered_credentials", Context.MODE_PRIVATE).all.values
        // Every value in the preferences file is checked, so the password text appears in none of
        // them.
        assertFalse(stored.any { "alice-password-1" in it.toString() })
    }

    @Test
    fun anInviteLinkRegistersTheNewUserUnderTheInviter() {
        val inviter = synchronized(StubServer.backend) { StubServer.backend.userByName("alice")!! }
        // The program starts from an invite deep link that carries alice's referral code.
        val activity = program.launch("ysmchat://invite/${inviter.referralCode}")
        compose.onNodeWithText("手机号").performTextInput("13800000001")
        compose.onNodeWithText("密码").performTextInput("new-user-password")
        compose.onAllNodesWithText("注册")[1].performClick()
        compose.waitForText("通讯录")
        val registered = synchronized(StubServer.backend) {
            StubServer.backend.users.values.single { it.user.phone == "13800000001" }
        }
        // The new account is recorded as referred by the inviter.
        assertEquals(inviter.user.id, registered.referredBy)
        // The pending referral code is consumed once registration is done.
        activity.onActivity { assertNull(it.pendingReferralCode.value) }
    }

    @Test
    fun twoFactorSignInNeedsTheCurrentSixDigitCode() {
        program.launch()
        compose.enterCredentials("carol", "carol-password-3")
        compose.onAllNodesWithText("登录")[1].performClick()
        compose.waitForText("二次验证")
        // At the two-factor step no session is stored yet.
        assertNull(currentUser())
        compose.onNodeWithText("验证码").performTextInput("12345")
        compose.onNodeWithText("验证").performClick()
        // Five digits are refused on the spot with a request for six digits.
        compose.onNodeWithText("请输入 6 位数字验证码").assertIsDisplayed()
        val secret = synchronized(StubServer.backend) { StubServer.backend.userByName("carol")!!.twoFactorSecret!! }
        compose.onNodeWithText("验证码").performTextClearance()
        // The code is computed from carol's secret as of now, so it is the one the backend
        // accepts.
        compose.onNodeWithText("验证码").performTextInput(Totp.code(secret))
        compose.onNodeWithText("验证").performClick()
        compose.waitForText("通讯录")
        assertEquals("carol", currentUser())
    }

    @Test
    fun loggingOutEndsTheSessionClearsTheAppLockAndReturnsToSignIn() {
        program.launch().onActivity { activity ->
            compose.signIn("alice", "alice-password-1")
            // A PIN is set first, so the test can show that logging out clears it.
            runBlocking { activity.appLockManager.enablePin("123456", "123456") }
            compose.openOnMeTab("退出当前账号")
            // The register link belongs to the sign-in screen, so logout has landed there.
            compose.waitForText("没有账号？去注册")
        }
        assertNull(currentUser())
        // The stored PIN is switched off as well as the session being gone.
        assertFalse(runBlocking { AppLockStore(context).snapshot().pinEnabled })
        // Every backend session must be revoked; an empty list of open ones proves it.
        val open = synchronized(StubServer.backend) { StubServer.backend.sessions.values.filter { it.revokedAt == null } }
        assertEquals(emptyList<Any>(), open)
    }

    /**
     * Waits for [username]'s own main screen. Until the program gets there, the screen it leaves
     * can still show, with the new account already current.
     */
    private fun waitForMainOf(activity: MainActivity, username: String) {
        val id = synchronized(StubServer.backend) { StubServer.backend.userByName(username)!!.user.id }
        // The current entry's userId argument must equal the account's backend id, not merely show
        // its text.
        compose.waitFor { activity.navController().currentBackStackEntry?.arguments?.getString("userId") == id }
    }

    @Test
    fun anAddedAccountSignsInBesideTheFirstAndTheyCanBeSwitched() {
        lateinit var activity: MainActivity
        program.launch().onActivity { activity = it }
        compose.signIn("alice", "alice-password-1")
        compose.openOnMeTab("账号切换")
        // Adding an account reopens the sign-in form while alice stays signed in.
        compose.onNodeWithText("添加账号").performClick()
        compose.waitForText("手机号、用户ID或用户名")
        compose.signIn("bob", "bob-password-22")
        waitForMainOf(activity, "bob")
        assertEquals("bob", currentUser())
        // Both accounts are kept, in the order they signed in.
        assertEquals(listOf("alice", "bob"), runBlocking { TokenStore(context).users.first().map { it.username } })

        compose.openOnMeTab("账号切换")
        // onNodeWithText requires a single match, so only one account, the one not current, offers
        // the switch button here.
        compose.onNodeWithText("切换").performClick()
        // The switch lands on alice's own main screen, whose "me" tab shows her.
        waitForMainOf(activity, "alice")
        compose.onNodeWithText("我").performClick()
        // The me tab shows alice's handle, proving the switched screen's data is hers and not
        // bob's.
        compose.waitForText("@alice")
        assertEquals("alice", currentUser())
    }
}
