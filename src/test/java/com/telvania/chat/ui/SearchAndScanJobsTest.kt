/*
 * Drives MainActivity through Compose as alice to search for users, send a friend request and scan
 * friend or group codes. scan stands in for the camera reply. It waits for the image-capture
 * request that the app starts, then answers it through ShadowActivity with a bitmap drawn from a
 * ZXing QR matrix, so the app's own decoding reads a real code. openedAboveMain checks where
 * navigation ends: the scanned code's screen directly above the main screen. The last test calls
 * parseFriendQuery and parseGroupInviteToken directly to pin down which text each accepts.
 */
package com.telvania.chat.ui

import androidx.compose.ui.test.hasContentDescription
import com.telvania.chat.tapWhenEnabled
import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import android.provider.MediaStore
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.telvania.chat.MainActivity
import com.telvania.chat.ProgramRule
import com.telvania.chat.navController
import com.telvania.chat.programComposeRule
import com.telvania.chat.signIn
import com.telvania.chat.stub.server.StubServer
import com.telvania.chat.waitFor
import com.telvania.chat.waitForText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Finding a user and adding them as a friend, and scanning a friend's or a group's code. */
@RunWith(RobolectricTestRunner::class)
class SearchAndScanJobsTest {
    /**
     * The lower order makes this the outer rule, so the compose rule wraps ProgramRule.
     */
    @get:Rule(order = 0)
    val compose = programComposeRule()

    @get:Rule(order = 1)
    val program = ProgramRule()

    /**
     * The backend object is read and changed from several threads, so every test reads it inside
     * synchronized(backend).
     */
    private val backend = StubServer.backend
    /**
     * Set in signInAlice's onActivity; scan and openedAboveMain use it, so signInAlice must run
     * first.
     */
    private lateinit var activity: MainActivity

    private fun signInAlice() {
        // Camera and notification permissions are granted before launch, so the app has no need to
        // ask for them during the test.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.POST_NOTIFICATIONS)
        program.launch().onActivity { activity = it }
        compose.signIn("alice", "alice-password-1")
    }

    private fun search(query: String) {
        // The field is cleared before typing, so each search replaces the previous query instead
        // of adding to it.
        compose.onNode(hasSetTextAction()).performTextClearance()
        compose.onNode(hasSetTextAction()).performTextInput(query)
        compose.tapWhenEnabled(hasContentDescription("搜索"))
    }

    /** Takes the picture; the host's camera app answers with a picture of the QR code of [code], or of nothing. */
    private fun scan(code: String?) {
        compose.onNodeWithText("拍照扫码").performClick()
        val camera = shadowOf(activity)
        // The capture request starts only after the click has been handled, so the test waits
        // until one is pending.
        compose.waitFor { camera.peekNextStartedActivityForResult() != null }
        // Reading nextStartedActivityForResult takes the request off the queue, so the next scan
        // waits for a new one.
        val request = camera.nextStartedActivityForResult.intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.action)
        val size = 240
        val picture = if (code == null) {
            // A blank picture with no code in it, used to trigger the "not recognised" path.
            Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        } else {
            val matrix = QRCodeWriter().encode(code, BarcodeFormat.QR_CODE, size, size)
            // Pixels are filled row by row, so index i is column i % size and row i / size; for
            // size 240, index 241 is the matrix cell (1, 1).
            Bitmap.createBitmap(IntArray(size * size) { if (matrix[it % size, it / size]) Color.BLACK else Color.WHITE }, size, size, Bitmap.Config.ARGB_8888)
        }
        // The bitmap travels in the "data" extra, where an image-capture reply without an output
        // file carries its thumbnail.
        camera.receiveResult(request, Activity.RESULT_OK, Intent().putExtra("data", picture))
    }

    /** Waits until the scanner gave way to [route], right above the main screen, and returns the argument [name]. */
    private fun openedAboveMain(route: String, name: String): String? {
        val nav = activity.navController()
        // The wait ends only when the scanner has been replaced by the target route.
        compose.waitFor { nav.currentBackStackEntry?.destination?.route == route }
        // The scanner must not remain underneath: the entry below the target is the main screen.
        assertEquals("main/{userId}", nav.previousBackStackEntry?.destination?.route)
        return nav.currentBackStackEntry!!.arguments!!.getString(name)
    }

    @Test
    fun aFoundUserGetsAFriendRequestAndAQueryThatFindsNobodySaysSo() {
        // bob's record is taken from the backend before sign-in, so his publicId can be typed
        // later.
        val bob = synchronized(backend) { backend.userByName("bob")!!.user }
        signInAlice()
        compose.onNodeWithContentDescription("添加好友").performClick()
        // A blank query's message stays up once the main looper has run on.
        search(" ")
        compose.waitForText("请输入 5 位用户 ID 或完整用户名")
        // Advancing the main looper by a full second shows the message is not a transient one that
        // goes away on its own.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        compose.onNodeWithText("请输入 5 位用户 ID 或完整用户名").assertExists()
        search("nobody")
        compose.waitForText("未找到该用户，请检查用户 ID 或用户名")
        // Searching by bob's publicId finds him, and the result shows that ID.
        search(bob.publicId)
        compose.waitForText("用户 ID：${bob.publicId}")
        compose.onNode(hasText("添加") and hasClickAction()).performClick()
        // The add button gives way to the pending label once the request is accepted.
        compose.waitForText("等待验证")
        synchronized(backend) {
            // single() also checks that exactly one friend request exists.
            val request = backend.friendRequests.values.single()
            assertEquals(listOf(backend.userByName("alice")!!.user.id, bob.id, "PENDING"), listOf(request.senderId, request.receiverId, request.status))
            // bob's event feed holds exactly one event, the one for the new request.
            assertEquals("friend.request.created", backend.eventsAfter(bob.id, null, 10).items.single().type)
        }
    }

    @Test
    fun aScannedFriendCodeOpensTheSearchForThatUser() {
        signInAlice()
        compose.onNodeWithContentDescription("扫一扫").performClick()
        // A blank picture yields the message asking to aim at a QR code and retake the picture.
        scan(null)
        compose.waitForText("未识别到二维码，请对准二维码重新拍摄")
        // A group join link is refused by the friend scanner with a hint to scan a friend code
        // instead.
        scan("ysmchat://join/Tok_1")
        compose.waitForText("请扫描对方账号信息中的好友二维码")
        // Plain text is read as a friend query and opens the search screen with that query.
        scan("bob")
        assertEquals("bob", openedAboveMain("search?query={query}", "query"))
        // The search then runs and finds bob, so his add button appears.
        compose.waitFor { compose.onAllNodes(hasText("添加") and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun aScannedGroupInviteOpensItsJoinScreen() {
        signInAlice()
        // The group scanner is reached through contacts, then new friends, then the join-group
        // entry.
        compose.onNode(hasText("通讯录") and hasClickAction()).performClick()
        compose.onNode(hasText("新的朋友") and hasClickAction()).performClick()
        compose.onNode(hasText("进群") and hasClickAction()).performScrollTo().performClick()
        compose.onNodeWithText("扫一扫").performClick()
        // A plain friend query is refused here with the message asking for a valid group invite
        // code.
        scan("bob")
        compose.waitForText("请扫描有效的群邀请二维码")
        // The https form of the join link works as well as the app-scheme form and yields its
        // token.
        scan("https://chat.example/join/Tok_2")
        assertEquals("Tok_2", openedAboveMain("join/{token}", "token"))
    }

    @Test
    fun codesAreReadOnlyInTheirOwnForm() {
        val friend = listOf("ysmchat://invite/AB12cd34", "https://chat.example/invite/AB12cd34", " bob ", "100002", "a.b_c-d")
        // Both invite-link forms give the same code, and plain text is trimmed of surrounding
        // spaces.
        assertEquals(listOf("AB12cd34", "AB12cd34", "bob", "100002", "a.b_c-d"), friend.map(::parseFriendQuery))
        assertEquals(listOf("T_1", "T_1"), listOf("ysmchat://join/T_1", "https://chat.example/join/T_1").map(::parseGroupInviteToken))
        // A code of the other form, of neither, or a link with a code that breaks the rule.
        val neither = listOf(
            "WIFI:S:home;T:WPA;P:secret;;", "https://example.com/about", "https://chat.example/invite/a/b",
            "ysmchat://join/a%20b", "hello world", "",
        )
        (neither + "ysmchat://join/T_1" + "https://chat.example/join/T_1").forEach { assertNull(it, parseFriendQuery(it)) }
        (neither + friend).forEach { assertNull(it, parseGroupInviteToken(it)) }
    }
}
