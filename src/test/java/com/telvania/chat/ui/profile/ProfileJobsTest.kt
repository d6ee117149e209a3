/*
 * Drives the profile, verification, account-security and referral screens of the "me" tab from
 * launch, and checks each result both on screen and in StubServer.backend. Each test seeds the
 * shared backend under its monitor where needed, launches the program through ProgramRule, signs
 * in as alice and opens one entry of the "me" tab. Image uploads go through pick, which answers
 * the open-document request the app has just started. The app learns a picked file's type from
 * PickedImages, so that provider has to be registered before launch. Assertions read the backend
 * under the same lock that the seeding takes.
 */
package com.telvania.chat.ui.profile

import android.app.Activity
import android.content.ClipboardManager
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import com.telvania.chat.MainActivity
import com.telvania.chat.ProgramRule
import com.telvania.chat.scrollToWhenShown
import com.telvania.chat.openOnMeTab
import com.telvania.chat.programComposeRule
import com.telvania.chat.signIn
import com.telvania.chat.stub.server.StubServer
import com.telvania.chat.stub.server.recordLogin
import com.telvania.chat.stub.server.reviewReferral
import com.telvania.chat.waitFor
import com.telvania.chat.waitForText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The "me" tab's profile, security and referral jobs, from the program's start against the stand-in backend. */
@RunWith(RobolectricTestRunner::class)
class ProfileJobsTest {
    /**
     * Order 0 makes the Compose rule the outer rule, so it is set up before ProgramRule and torn
     * down after it.
     */
    @get:Rule(order = 0)
    val compose = programComposeRule()

    @get:Rule(order = 1)
    val program = ProgramRule()

    /**
     * One backend object shared by every test here; tests put their users, logins and referrals
     * into it before the program is launched.
     */
    private val backend = StubServer.backend

    /**
     * Looks the user up again on each call, so assertions see the backend's current record and not
     * a copy taken earlier; the !! fails the test if the seeded account is missing.
     */
    private fun alice() = synchronized(backend) { backend.userByName("alice")!! }

    /** The type of a gallery's images, as its document provider reports them. */
    class PickedImages : ContentProvider() {
        /**
         * Returning true tells the platform the provider started and may serve its authority.
         */
        override fun onCreate() = true
        override fun getType(uri: Uri) = if (uri.path.orEmpty().endsWith(".gif")) "image/gif" else "image/png"
        /**
         * Query, insert, update and delete store and return nothing; the picked bytes come from
         * the shadow content resolver in pick, not from this provider.
         */
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?) = null
        override fun insert(uri: Uri, values: ContentValues?) = null
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    }

    /** Taps the button that shows [text], also where a snackbar still covers it. */
    private fun tap(text: String) = compose.onNodeWithText(text).performScrollTo().performSemanticsAction(SemanticsActions.OnClick)

    /** Answers the document picker that the program started with the gallery image [name], as the system does. */
    private fun pick(activity: ActivityScenario<MainActivity>, name: String) = activity.onActivity {
        // The name becomes the last path segment, which PickedImages.getType then inspects.
        val image = Uri.parse("content://picked.images/$name")
        // These bytes are what the app reads as the picked image's content.
        val png = byteArrayOf(0x89.toByte()) + "PNG\r\n\u001a\n-image".toByteArray()
        // A supplier returns a new stream on each open, so the app can read the same image more
        // than once.
        shadowOf(RuntimeEnvironment.getApplication().contentResolver).registerInputStreamSupplier(image) { png.inputStream() }
        // generateSequence keeps calling until the shadow returns null, skipping other started
        // activities until it finds the document picker; first throws if the app never started
        // one.
        val started = generateSequence { shadowOf(it).nextStartedActivityForResult }.first { started -> started.intent.action == Intent.ACTION_OPEN_DOCUMENT }
        // Delivers RESULT_OK with the image's URI as data, the same shape of reply the system
        // picker sends.
        shadowOf(it).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(image))
    }

    @Test
    fun theProfileIsEditedAndTheAvatarComesFromThePickerAsAnImageOfAnAllowedType() {
        // The authority has to match the host in the URIs that pick builds; otherwise the app
        // cannot resolve their types.
        Robolectric.setupContentProvider(PickedImages::class.java, "picked.images")
        val activity = program.launch()
        compose.signIn("alice", "alice-password-1")
        compose.openOnMeTab("编辑资料")
        compose.onNodeWithText("昵称").performTextClearance()
        compose.onNodeWithText("昵称").performTextInput("Alice W")
        compose.onNodeWithText("个人简介").performTextInput("Hello there")
        compose.onNodeWithText("保存资料").performScrollTo().performClick()
        compose.waitForText("资料已保存")
        // The pair compares both fields in one assertion, against what the server stored rather
        // than what the screen shows.
        assertEquals("Alice W" to "Hello there", alice().user.let { it.displayName to it.bio })

        tap("更换头像")
        // The .gif pick is typed image/gif by PickedImages, so the app has to refuse it and show
        // the allowed types.
        pick(activity, "avatar.gif")
        compose.waitForText("头像仅支持 JPEG、PNG 或 WebP")
        tap("更换头像")
        pick(activity, "avatar.png")
        compose.waitForText("头像已更新")
        // The avatar's key is the last URL segment, e.g. a URL ending in /abc gives abc.
        val avatar = alice().user.avatarUrl!!.substringAfterLast('/')
        // getValue throws if the server stored nothing under that key; the pair's first element is
        // the stored content type.
        assertEquals("image/png", synchronized(backend) { backend.avatars.getValue(avatar).first })
    }

    @Test
    fun personalVerificationPassesAndEnterpriseVerificationWaitsForReview() {
        Robolectric.setupContentProvider(PickedImages::class.java, "picked.images")
        val activity = program.launch()
        compose.signIn("alice", "alice-password-1")
        compose.openOnMeTab("实名认证")
        compose.waitForText("未认证")
        compose.onNodeWithText("真实姓名").performTextInput("张三")
        compose.onNodeWithText("手机号").performTextInput("13800138000")
        compose.onNodeWithText("身份证号").performTextInput("11010519491231002x")
        compose.onNodeWithText("提交个人认证").performScrollTo().performClick()
        compose.waitForText("个人认证已完成")
        compose.onNodeWithText("个人认证已通过").assertExists()
        // Personal verification is accepted at once, while the enterprise step below only reaches
        // the pending state.
        assertEquals("PERSONAL", alice().user.verificationType)

        compose.onNodeWithText("企业名称").performScrollTo().performTextInput("示例科技有限公司")
        compose.onNodeWithText("统一社会信用代码").performScrollTo().performTextInput("91110000000000000X")
        tap("上传营业执照")
        pick(activity, "license.png")
        // The screen confirms the picked licence by its file name before the form is sent.
        compose.waitForText("已选择：license.png")
        tap("提交企业认证")
        compose.waitForText("企业认证审核中 · 示例科技有限公司")
    }

    @Test
    fun otherDevicesAndTheSignInRecordsAreListedAndADeviceIsRevoked() {
        // Seeds one failed and one successful login plus an open session for another device, all
        // before launch, so the security screen loads them when it opens.
        synchronized(backend) {
            backend.recordLogin(alice(), false, "INVALID_PASSWORD", "Pixel 8", null)
            backend.recordLogin(alice(), true, "", "Pixel 8", null)
            backend.openSession(alice(), "Pixel 8")
        }
        program.launch()
        compose.signIn("alice", "alice-password-1")
        compose.openOnMeTab("账号安全")
        compose.waitForText("Pixel 8")
        compose.waitForText("登录失败 · INVALID_PASSWORD")
        // Two success entries are expected although only one success is recorded in the seeding
        // above.
        compose.waitFor { compose.onAllNodesWithText("登录成功").fetchSemanticsNodes().size == 2 }

        compose.onNodeWithText("撤销").performScrollTo().performClick()
        compose.waitFor { compose.onAllNodesWithText("Pixel 8").fetchSemanticsNodes().isEmpty() }
        // single also fails if more than one session carries that device name; revokedAt being set
        // shows the server ended the session.
        assertNotNull(synchronized(backend) { backend.sessions.values.single { it.deviceName == "Pixel 8" }.revokedAt })
    }

    @Test
    fun usersWhoRegisteredWithTheCodeAndTheirRewardsShowOnTheReferralScreen() {
        // The block returns alice's referral code, which the screen is expected to show.
        val code = synchronized(backend) {
            val dave = backend.addUser("dave", "dave-password-4", referredBy = alice().user.id)
            val erin = backend.addUser("erin", "erin-password-5", referredBy = alice().user.id)
            // Both invited users are approved before launch, so their rewards already exist when
            // the referral screen loads.
            backend.reviewReferral(dave.user.id, approved = true)
            backend.reviewReferral(erin.user.id, approved = true)
            alice().referralCode
        }
        program.launch()
        compose.signIn("alice", "alice-password-1")
        compose.openOnMeTab("邀请好友")
        compose.waitForText(code)
        // The invite link is expected to embed the same code.
        compose.onNodeWithText("https://chat.example/invite/$code").assertExists()
        compose.onNodeWithText("复制邀请码").performScrollTo().performClick()
        compose.waitForText("已复制")
        val clipboard = RuntimeEnvironment.getApplication().getSystemService(ClipboardManager::class.java)!!
        // A missing clip turns into the text "null" through toString and fails the comparison.
        assertEquals(code, clipboard.primaryClip?.getItemAt(0)?.text.toString())

        // Two approved referrals give a total of 200 and running balances of 100 then 200, one
        // step per referral; each row is scrolled into view before it is matched.
        compose.scrollToWhenShown(hasScrollToNodeAction(), hasText("200"))
        compose.scrollToWhenShown(hasScrollToNodeAction(), hasText("erin"))
        compose.scrollToWhenShown(hasScrollToNodeAction(), hasText("dave"))
        compose.scrollToWhenShown(hasScrollToNodeAction(), hasText("变动后 200", substring = true))
        compose.scrollToWhenShown(hasScrollToNodeAction(), hasText("变动后 100", substring = true))
    }
}
