/*
 * Drives the privacy, two-factor, password, account-closure, app-lock, appearance and storage jobs
 * from launch and checks what each one leaves in StubServer.backend, the local stores, the window
 * or the file system. openFromMeTab launches, signs alice in and opens one entry;
 * openPrivacySecurity also waits until the switches are enabled before any test touches them. tap,
 * isShown and scrollTo wrap node lookups that wait, since screens load from the backend
 * asynchronously. The FingerprintSensor and ImageFileDecoder shadows replace the platform's
 * fingerprint and image decoding for every test in the class. Backend reads take the backend's
 * monitor, while app-lock and appearance state come from AppLockStore and AppearanceStore.
 */
package com.telvania.chat.ui.settings

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.WindowManager
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.core.view.WindowCompat
import androidx.lifecycle.Lifecycle
import com.telvania.chat.MainActivity
import com.telvania.chat.ProgramRule
import com.telvania.chat.scrollToWhenShown
import com.telvania.chat.data.api.Attachment
import com.telvania.chat.data.api.Conversation
import com.telvania.chat.data.api.ConversationEvent
import com.telvania.chat.data.api.ConversationMember
import com.telvania.chat.data.api.Message
import com.telvania.chat.data.local.AppLockStore
import com.telvania.chat.data.local.AppearancePalette
import com.telvania.chat.data.local.AppearanceStore
import com.telvania.chat.data.local.AppearanceThemeMode
import com.telvania.chat.data.local.BackgroundKind
import com.telvania.chat.data.local.TokenStore
import com.telvania.chat.di.AppModule
import com.telvania.chat.openOnMeTab
import com.telvania.chat.programComposeRule
import com.telvania.chat.signIn
import com.telvania.chat.stub.host.AndroidKeyStoreStandIn
import com.telvania.chat.stub.host.FingerprintSensor
import com.telvania.chat.stub.host.ImageFileDecoder
import com.telvania.chat.stub.server.ConversationRecord
import com.telvania.chat.stub.server.Secrets
import com.telvania.chat.stub.server.StubServer
import com.telvania.chat.stub.server.Totp
import com.telvania.chat.waitFor
import com.telvania.chat.waitForText
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Instant
import java.util.UUID
import javax.imageio.ImageIO
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The settings jobs, each from the program's start against the stand-in backend. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [FingerprintSensor::class, ImageFileDecoder::class])
class SettingsJobsTest {
    /**
     * As the outer rule the Compose rule surrounds ProgramRule, so it is set up first and torn
     * down last.
     */
    @get:Rule(order = 0)
    val compose = programComposeRule()

    @get:Rule(order = 1)
    val program = ProgramRule()

    /**
     * The application context, the same one the program's stores use, so tests read the stores the
     * app has written.
     */
    private val context = RuntimeEnvironment.getApplication()
    private val backend = StubServer.backend
    /**
     * A getter rather than a stored value: each read fetches alice again, so after a password or
     * two-factor change the new hash or secret is seen.
     */
    private val alice get() = synchronized(backend) { backend.userByName("alice")!! }

    /** Signs alice in and opens the "me" tab's entry [title]. */
    private fun openFromMeTab(title: String) = program.launch().also {
        compose.signIn("alice", "alice-password-1")
        compose.openOnMeTab(title)
    }

    /**
     * Clicks the enabled node with [text] (the last of several) once it is enabled. The click goes
     * to the node itself, as a snackbar may lie over the bottom of the small screen.
     */
    private fun tap(text: String) {
        // Matches only enabled nodes, so a button that is still disabled while its form or request
        // is busy is waited for rather than clicked.
        val enabled = hasText(text) and isEnabled()
        compose.waitFor { compose.onAllNodes(enabled).fetchSemanticsNodes().isNotEmpty() }
        // The last match is used when a label appears more than once, e.g. the delete confirmation
        // in a dialog that shows after the list's own delete button.
        compose.onAllNodes(enabled).onLast().performSemanticsAction(SemanticsActions.OnClick)
    }

    /**
     * Returns false instead of failing when nothing matches, so it can be polled inside waitFor.
     */
    private fun isShown(matcher: SemanticsMatcher) = compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty()

    /**
     * Scrolls the first scrollable container until the node with the text is in view, once that
     * node exists.
     */
    private fun scrollTo(text: String) = compose.scrollToWhenShown(hasScrollAction(), hasText(text))

    private fun openPrivacySecurity() {
        openFromMeTab("隐私与安全")
        // The switches are waited on until enabled, so the privacy settings have arrived before a
        // test changes one.
        compose.waitFor { compose.onAllNodes(isToggleable() and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun privacySettingsAreSavedOnTheServer() {
        openPrivacySecurity()
        // The first switch is the one for being found by user name; turning it off must reach the
        // server.
        compose.onAllNodes(isToggleable()).onFirst().performClick()
        compose.waitFor { synchronized(backend) { !backend.settings.privacyOf(alice.user.id).discoverByUsername } }
        scrollTo("24 小时")
        tap("24 小时")
        compose.waitFor { isShown(hasText("24 小时") and isSelected()) }
        // 24 hours is 24 × 3,600 = 86,400 seconds, the value the server holds after the option is
        // chosen.
        assertEquals(86_400L, synchronized(backend) { backend.settings.privacyOf(alice.user.id).defaultAutoDeleteAfterSeconds })
        // Turning auto-delete off sends an explicit null.
        tap("关闭")
        compose.waitFor { synchronized(backend) { backend.settings.privacyOf(alice.user.id).defaultAutoDeleteAfterSeconds == null } }
        // The earlier switch change is checked again to show the later auto-delete saves did not
        // overwrite it.
        assertFalse(synchronized(backend) { backend.settings.privacyOf(alice.user.id).discoverByUsername })
    }

    @Test
    fun aFoundUserIsBlockedAndUnblocked() {
        openPrivacySecurity()
        scrollTo("用户 ID 或用户名")
        compose.onNodeWithText("用户 ID 或用户名").performTextInput("bob")
        // The found user's card offers the block action only after the lookup succeeds.
        tap("查找")
        tap("拉黑")
        compose.waitForText("移出")
        val bobId = synchronized(backend) { backend.userByName("bob")!!.user.id }
        // Exactly one blocked user id, bob's, is kept under alice's id.
        assertEquals(setOf(bobId), synchronized(backend) { backend.settings.blocks[alice.user.id]!!.keys })
        tap("移出")
        compose.waitForText("还没有屏蔽任何用户")
        // The !! expects alice's block map to remain on the server as an empty map after the
        // unblock.
        assertTrue(synchronized(backend) { backend.settings.blocks[alice.user.id]!!.isEmpty() })
    }

    @Test
    fun twoFactorIsSetUpFromTheQrCodeAndTurnedOffAgain() {
        openPrivacySecurity()
        scrollTo("开启")
        // There is more than one current-password field on the screen; the two-factor one is the
        // last, the password-change one the first.
        compose.onAllNodes(hasText("当前密码")).onLast().performTextInput("alice-password-1")
        tap("开启")
        compose.waitFor { isShown(hasContentDescription("两步验证二维码")) }
        // The secret waits on the server as pending until a code confirms it, and the test
        // computes that code from it.
        val secret = synchronized(backend) { backend.settings.pendingTwoFactorSecrets[alice.user.id]!! }
        // The screen shows the same secret as text beside the QR code, for manual entry.
        compose.onNodeWithText("密钥：$secret").assertExists()
        scrollTo("确认开启")
        // Totp.code(secret) gives the code of the current time step, the one an authenticator
        // would show.
        compose.onNodeWithText("验证器生成的 6 位验证码").performTextInput(Totp.code(secret))
        tap("确认开启")
        compose.waitForText("已开启")
        // After confirmation the pending secret becomes alice's active two-factor secret.
        assertEquals(secret, alice.twoFactorSecret)

        scrollTo("验证码或恢复码")
        compose.onAllNodes(hasText("当前密码")).onLast().performTextInput("alice-password-1")
        // The code of the next step, as the one just used can't be used again.
        compose.onNodeWithText("验证码或恢复码").performTextInput(Totp.code(secret, Totp.step() + 1))
        tap("关闭")
        compose.waitForText("未开启")
        // Turning two-factor off needs both the current password and a fresh code, and clears the
        // secret on the server.
        assertEquals(null, alice.twoFactorSecret)
    }

    @Test
    fun aNewPasswordNeedsTwelveCharactersAndSignsOutTheOtherDevices() {
        // A second session opened before launch, so the test can check that a password change ends
        // it.
        synchronized(backend) { backend.openSession(alice, "Other phone") }
        openPrivacySecurity()
        scrollTo("更新密码")
        compose.onAllNodes(hasText("当前密码")).onFirst().performTextInput("alice-password-1")
        // too-short has 9 characters, under the 12 the screen demands.
        compose.onNodeWithText("新密码").performTextInput("too-short")
        tap("更新密码")
        compose.waitForText("新密码至少需要 12 位")
        // The refused attempt leaves the stored hash matching the old password.
        assertTrue(Secrets.verifyPassword("alice-password-1", alice.passwordHash))

        compose.onAllNodes(hasText("当前密码")).onFirst().performTextInput("alice-password-1")
        compose.onNodeWithText("新密码").performTextInput("a-longer-password")
        tap("更新密码")
        // a-longer-password has 17 characters, so it passes the length rule; the wait ends once
        // the server's hash matches it.
        compose.waitFor { Secrets.verifyPassword("a-longer-password", alice.passwordHash) }
        val open = synchronized(backend) { backend.sessions.values.filter { it.revokedAt == null }.map { it.deviceName } }
        // Only the session named Android stays open, so the one for Other phone is revoked by the
        // change.
        assertEquals(listOf("Android"), open)
    }

    @Test
    fun deactivatingTheAccountEndsItsSessionsAndReturnsToSignIn() {
        openFromMeTab("账号安全")
        // The devices and sign-in records load above the button and can push it out of view.
        compose.onNodeWithText("注销账号").performScrollTo().performSemanticsAction(SemanticsActions.OnClick)
        // The deactivation dialog asks for the account password before the confirm button.
        compose.onNodeWithText("密码").performTextInput("alice-password-1")
        compose.onNodeWithText("确认注销").performClick()
        // The sign-in screen's register prompt shows that the app went back to sign-in.
        compose.waitForText("没有账号？去注册")
        assertEquals("DEACTIVATED", alice.user.status)
        // Every session of alice must be revoked, while sessions of other users are not checked.
        assertTrue(synchronized(backend) { backend.sessions.values.all { it.userId != alice.user.id || it.revokedAt != null } })
        // The local token store must no longer hold a signed-in user.
        assertEquals(null, runBlocking { TokenStore(context).currentUser() })
    }

    /**
     * Kotlin's infix and binds tighter than !=, so this tests whether the FLAG_SECURE bit is set
     * in the window flags.
     */
    private fun MainActivity.isSecure() = window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0

    @Test
    fun theAppLockLocksOnPauseAndAFingerUnlocksIt() {
        // A finger is enrolled before launch, so the app can offer biometric unlock.
        FingerprintSensor.enroll(context)
        val activity = openFromMeTab("隐私与安全")
        scrollTo("前往本机应用锁配置")
        compose.onNodeWithText("前往本机应用锁配置").performClick()
        compose.onNodeWithText("设置 6 位 PIN").performTextInput("123456")
        compose.onNodeWithText("再次输入 PIN").performTextInput("123456")
        compose.onNodeWithText("开启应用锁").performClick()
        compose.waitForText("生物识别解锁")
        // onNode needs the biometric switch to be the only toggle on this screen.
        compose.onNode(isToggleable()).performClick()
        compose.waitFor { FingerprintSensor.promptShowing }
        FingerprintSensor.touch()
        compose.waitForText("生物识别已开启")
        assertTrue(runBlocking { AppLockStore(context).snapshot().biometricEnabled })
        // Turning biometrics on creates exactly one key in the key store.
        assertEquals(1, AndroidKeyStoreStandIn.aliases().size)

        // Moving from RESUMED to STARTED pauses the activity, which has to lock the app and mark
        // the window secure.
        activity.moveToState(Lifecycle.State.STARTED)
        activity.onActivity { assertTrue(it.appLockManager.state.value.isLocked && it.isSecure()) }
        // Resuming brings up the lock screen with its biometric unlock button.
        activity.moveToState(Lifecycle.State.RESUMED)
        tap("使用生物识别解锁")
        compose.waitFor { FingerprintSensor.promptShowing }
        FingerprintSensor.touch()
        compose.waitFor { !isShown(hasText("应用已锁定")) }
        // After unlocking, both the lock state and the secure flag are cleared.
        activity.onActivity { assertFalse(it.appLockManager.state.value.isLocked || it.isSecure()) }
    }

    /**
     * Reads the current appearance by taking the first value of the store's state flow.
     */
    private fun appearance() = runBlocking { AppearanceStore(context, TokenStore(context)).state.first() }

    @Test
    fun theThemePaletteAndAPickedBackgroundApplyAtOnce() {
        val activity = openFromMeTab("外观")
        compose.waitForText("深色")
        // waitForText has to see the dark option first, since the screen loads its current choices
        // before showing them.
        tap("深色")
        // The store is read once the screen shows the choice: reading it while it writes would hold
        // the write back.
        compose.waitFor { isShown(hasText("深色") and isSelected()) }
        assertEquals(AppearanceThemeMode.DARK, appearance().themeMode)
        // The whole app follows: the activity's theme now asks for light icons on dark bars.
        compose.waitFor {
            // Starts at true, so the wait passes only after onActivity has actually read a false
            // value from the window.
            var light = true
            activity.onActivity { light = WindowCompat.getInsetsController(it.window, it.window.decorView).isAppearanceLightStatusBars }
            !light
        }
        tap("青绿")
        compose.waitFor { isShown(hasText("青绿") and isSelected()) }
        // The palette is written to the store as well as shown as selected.
        assertEquals(AppearancePalette.TEAL, appearance().palette)

        val image = Uri.parse("content://picker/backgrounds/1")
        // A 40 × 30 RGB image is encoded as PNG in memory to play the picked background.
        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", it) }
        // The bytes are registered for the URI the picker will return, so the app can read them.
        shadowOf(context.contentResolver).registerInputStream(image, ByteArrayInputStream(png.toByteArray()))
        scrollTo("选择自定义相册背景")
        tap("选择自定义相册背景")
        // The system picker hands back the chosen document.
        activity.onActivity {
            val picker = shadowOf(it).nextStartedActivityForResult
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.action)
            shadowOf(it).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(image))
        }
        // The delete option appears only once a custom background is stored.
        compose.waitForText("删除自定义背景")
        // The app keeps its own copy of the picked image as a file, which the later checks look
        // at.
        val file = appearance().globalBackground.file!!
        assertTrue(file.isFile)
        tap("删除自定义背景")
        compose.waitFor { !isShown(hasText("删除自定义背景")) }
        assertEquals(BackgroundKind.DEFAULT, appearance().globalBackground.kind)
        // Deleting the background removes that file as well as resetting the kind to the default.
        assertFalse(file.exists())
    }

    @Test
    fun storageShowsUsagePerConversationAndFileAndCleansUp() {
        // A 3,000-byte download, in place before launch, which the storage screen is expected to
        // list by file name.
        val download = File(context.filesDir, "downloads/report.pdf").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(3_000)) }
        // A 1,000-byte file in the image cache, which the cache cleanup must remove.
        val cached = File(context.cacheDir, "image_cache/a.bin").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(1_000)) }
        program.launch()
        compose.signIn("alice", "alice-password-1")
        // Waits for alice's live connection, so the events recorded next reach the app.
        compose.waitFor { synchronized(backend) { backend.isConnected(alice.user.id) } }
        // The storage screen must have a conversation with stored usage to list, which this
        // provides before it is opened.
        val conversationId = receiveAFileFromBob()
        compose.openOnMeTab("存储空间")
        // Each conversation card is labelled with its id.
        compose.waitForText("会话 $conversationId")

        // The button in this conversation's card: others may be listed beside it.
        val prune = hasText("修剪本地记录") and hasAnySibling(hasText("会话 $conversationId"))
        // The matcher ties the prune button to the card with this conversation's id.
        compose.scrollToWhenShown(hasScrollAction(), prune)
        compose.onNode(prune).performSemanticsAction(SemanticsActions.OnClick)
        // The second tap confirms the prune in its dialog.
        tap("修剪")
        // After pruning, the conversation is no longer listed.
        compose.waitFor { !isShown(hasText("会话 $conversationId")) }

        scrollTo("report.pdf")
        tap("删除")
        // The dialog's delete waits for the confirmation to be checked.
        compose.onNode(isToggleable()).performClick()
        // The dialog's delete is the last enabled node with the text, which tap picks.
        tap("删除")
        compose.waitFor { !isShown(hasText("report.pdf")) }
        assertFalse(download.exists())

        scrollTo("清理缓存")
        tap("清理缓存")
        // The cache cleanup removes the cached file from disk.
        compose.waitFor { !cached.exists() }
    }

    /** A direct conversation of alice and bob, announced to alice, and a file bob sends in it, once alice's app has stored it. */
    private fun receiveAFileFromBob(): String {
        // A random id keeps this conversation apart from any already in the backend.
        val id = UUID.randomUUID().toString()
        synchronized(backend) {
            val bob = backend.userByName("bob")!!
            val now = Instant.now().toString()
            // A direct conversation whose created and updated times are both now.
            val record = ConversationRecord(Conversation(id = id, type = "DIRECT", createdAt = now, updatedAt = now))
            // Both users are added as members with their public profiles.
            listOf(alice, bob).forEach { record.members[it.user.id] = ConversationMember(it.publicUser, joinedAt = now) }
            backend.conversations[id] = record
            // The conversation.new event tells alice's app about the conversation through its
            // connection.
            backend.record(alice.user.id, "conversation.new", ConversationEvent(backend.conversationFor(record, alice.user.id)))
        }
        // bob's name in the list shows the app has stored the conversation before the message
        // arrives.
        compose.waitForText("bob")
        synchronized(backend) {
            val record = backend.conversations.getValue(id)
            val now = Instant.now().toString()
            // A 5,000-byte PDF attachment, counted in the conversation's storage usage.
            val attachment = Attachment(id = "a1", fileName = "plan.pdf", mimeType = "application/pdf", size = 5_000L, createdAt = now)
            val message = Message(
                id = "m1", conversationId = id, seq = 1, clientMsgId = "c1", sender = backend.userByName("bob")!!.publicUser,
                type = "FILE", attachment = attachment, createdAt = now,
            )
            record.messages += message
            // The message.new event carries the message to alice's app.
            backend.record(alice.user.id, "message.new", mapOf("message" to message))
        }
        // The storage screen reads the usage once, as it opens: the message is to be stored first.
        val database = AppModule.database(context)
        // The app's own database is polled until its storage usage lists this conversation.
        compose.waitFor { runBlocking { database.chatDao().conversationStorageUsage() }.any { it.conversationId == id } }
        // The database opened here is closed again, so only the app's own connection is left open.
        database.close()
        return id
    }
}
