/*
 * Runs each group job through MainActivity, signing in and driving the Compose screens, while
 * seeding and reading the StubServer backend directly under its lock. seedGroup writes a group
 * record into the backend, and openGroup navigates to its detail route. reveal and click find
 * controls by scrolling every scrollable list, because the detail screen is long. Other users act
 * through callAs, which opens a fresh session for them and calls the server over HTTP.
 * beforeDispatch lets one test change the backend while a request is arriving. Each job then
 * checks the backend's records: roles, titles, invite links, join requests, reports and cases.
 */
package com.telvania.chat.ui.groups

import com.telvania.chat.tapWhenEnabled
import android.app.Activity
import android.content.ClipboardManager
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.provider.OpenableColumns
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.text.AnnotatedString
import androidx.navigation.NavHostController
import androidx.test.core.app.ActivityScenario
import com.telvania.chat.MainActivity
import com.telvania.chat.ProgramRule
import com.telvania.chat.data.api.AbuseCase
import com.telvania.chat.data.api.Conversation
import com.telvania.chat.data.api.ConversationMember
import com.telvania.chat.data.api.ConversationReport
import com.telvania.chat.data.api.UpdateGroupPolicyRequest
import com.telvania.chat.enterCredentials
import com.telvania.chat.navController
import com.telvania.chat.programComposeRule
import com.telvania.chat.programRepository
import com.telvania.chat.signIn
import com.telvania.chat.stub.server.ConversationRecord
import com.telvania.chat.stub.server.GroupStore
import com.telvania.chat.stub.server.StubServer
import com.telvania.chat.waitFor
import com.telvania.chat.waitForText
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.performScrollToNode
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The group jobs, each from the program's start against the stand-in backend. */
@RunWith(RobolectricTestRunner::class)

class GroupJobsTest {
    /**
     * With order 0 this rule is outermost, so it wraps ProgramRule (order 1).
     */
    @get:Rule(order = 0)
    val compose = programComposeRule()

    @get:Rule(order = 1)
    val program = ProgramRule()

    /**
     * The server's backend object. Every read and write here locks it, because the app's requests
     * change it on other threads.
     */
    private val backend = StubServer.backend
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Set by launch. Reading it before any launch throws, as lateinit does.
     */
    private lateinit var activity: ActivityScenario<MainActivity>

    /**
     * The !! fails the test at once for a name the backend does not know.
     */
    private fun userId(name: String) = synchronized(backend) { backend.userByName(name)!!.user.id }

    /** A group of [owner] with the other members under their roles, as the stand-in keeps it. */
    private fun seedGroup(owner: String, vararg members: Pair<String, String>, directJoin: Boolean = false): String = synchronized(backend) {
        // One timestamp serves the created, updated and joined times alike.
        val now = Instant.now().toString()
        // A fresh random id for each seeded group; the title is the same for all of them.
        val record = ConversationRecord(Conversation(id = UUID.randomUUID().toString(), type = "GROUP", title = "周末徒步", directJoinEnabled = directJoin, createdAt = now, updatedAt = now))
        (listOf(owner to "OWNER") + members).forEach { (name, role) ->
            record.members[userId(name)] = ConversationMember(backend.userByName(name)!!.publicUser, role = role, joinedAt = now)
        }
        // The record is stored once its members are filled in.
        backend.conversations[record.conversation.id] = record
        record.conversation.id
    }

    /**
     * getValue throws for an unknown id instead of returning null.
     */
    private fun group(id: String) = synchronized(backend) { backend.conversations.getValue(id) }

    /**
     * Null once the user is no longer a member, which the remove and leave steps wait for. The
     * nested lock is allowed because JVM monitors are reentrant.
     */
    private fun roleOf(groupId: String, name: String) = synchronized(backend) { group(groupId).members[userId(name)]?.role }

    private fun launch(deepLink: String? = null) {
        activity = program.launch(deepLink)
        // Lets the first composition settle before the test looks for nodes.
        compose.waitForIdle()
    }

    private fun navController(): NavHostController {
        lateinit var nav: NavHostController
        // onActivity runs the block on the main thread and returns after it, so nav is set before
        // it is returned.
        activity.onActivity { nav = it.navController() }
        return nav
    }

    /**
     * The route pattern, such as chat/{id}, not the filled-in path. The id is read from the
     * entry's arguments.
     */
    private fun currentRoute(): String? = navController().currentBackStackEntry?.destination?.route

    private fun openGroup(id: String) {
        // Navigates on the UI thread once idle. The members heading appearing shows the detail
        // screen has loaded.
        compose.runOnIdle { navController().navigate("group/$id") }
        reveal("群成员")
    }

    /** Calls the stand-in as [username] on another device. */
    private fun callAs(username: String, method: String, path: String, json: String? = null): Int {
        // A new session for each call, opened by the backend for that user, apart from the app's
        // signed-in session.
        val token = synchronized(backend) { backend.openSession(backend.userByName(username)!!, "other device").accessToken }
        // Uses the JSON body when there is one. Otherwise GET gets no body and other methods an
        // empty one, since OkHttp refuses a body on GET and requires one for POST.
        val body = json?.toRequestBody("application/json".toMediaType()) ?: if (method == "GET") null else ByteArray(0).toRequestBody()
        val request = Request.Builder().url(StubServer.start() + path).header("Authorization", "Bearer $token").method(method, body).build()
        // Only the status code is returned. use closes the response.
        return OkHttpClient().newCall(request).execute().use { it.code }
    }

    /** Waits until a node shows [text], scrolling the lists to it: the detail screen is long. */
    private fun reveal(text: String) = compose.waitFor {
        // True as soon as any node shows the text. Otherwise each scrollable node tries to scroll
        // to it, and a failed scroll counts as "not yet", so the wait polls again.
        compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() ||
            compose.onAllNodes(hasScrollAction()).fetchSemanticsNodes().indices.any { index ->
                runCatching { compose.onAllNodes(hasScrollAction())[index].performScrollToNode(hasText(text)) }.isSuccess
            }
    }

    /**
     * Clicks the first enabled clickable node that shows [text], once there is one, through its
     * click action: a snackbar may lie over the list's lower edge, where scrolling leaves the node.
     */
    private fun click(text: String) {
        reveal(text)
        compose.tapWhenEnabled(hasText(text) and hasClickAction())
    }

    private fun SemanticsMatcher.typeInto(text: String) {
        // Sets the field's whole text through the SetText action, replacing what was there. An
        // empty string clears it, which the policy editor uses for capacity.
        compose.onNode(this and hasSetTextAction()).performSemanticsAction(SemanticsActions.SetText) { it(AnnotatedString(text)) }
    }

    /**
     * Clicks the dialog's trigger, then runs the steps inside it. It adds no waiting of its own.
     */
    private fun inTextDialog(open: String, block: () -> Unit) {
        click(open)
        block()
    }

    /** The gallery's document provider: the picked image's name, size and type. */
    class PickedImage : ContentProvider() {
        /**
         * Returning true reports that the provider started.
         */
        override fun onCreate() = true
        override fun getType(uri: Uri) = "image/png"
        /**
         * One row holding the display name and byte count the picker reads. The size comes from
         * the same bytes the resolver serves, so the two agree.
         */
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?) =
            MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply { addRow(arrayOf<Any>("avatar.png", PNG.size)) }
        /**
         * Nothing is written: no row is inserted, and no row changes or goes.
         */
        override fun insert(uri: Uri, values: ContentValues?) = null
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    }

    @Test
    fun aCreatedGroupHasTheChosenContactAndAvatarAndOpensItsChat() {
        // Makes bob alice's contact, so he can be picked for the new group.
        synchronized(backend) { backend.addContacts(userId("alice"), userId("bob")) }
        // Registers the provider under the authority the picked uri below uses.
        Robolectric.setupContentProvider(PickedImage::class.java, "picked.images")
        launch()
        compose.signIn("alice", "alice-password-1")
        click("通讯录")
        click("新的朋友")
        click("发起群聊")
        reveal("bob")
        hasText("群名称").typeInto("周末徒步")
        click("bob")
        click("选择群头像（可选）")
        activity.onActivity {
            // Takes started activities in turn until it finds the open-document intent, skipping
            // any started before it. The sequence ends when none are left, and first then throws.
            val picker = generateSequence { shadowOf(it).nextStartedActivityForResult }.first { started -> started.intent.action == Intent.ACTION_OPEN_DOCUMENT }
            val picked = Uri.parse("content://picked.images/avatar.png")
            // The shadow resolver serves the image bytes for the picked uri.
            shadowOf(context.contentResolver).registerInputStreamSupplier(picked) { PNG.inputStream() }
            // Delivers an OK result holding the picked uri, as if the user chose the image.
            shadowOf(it).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(picked))
        }
        // The count in the button reflects the one contact chosen.
        click("创建群聊（1 人）")
        compose.waitFor { currentRoute() == "chat/{id}" }
        // single fails if there is not exactly one group, so it also checks that only one was
        // created.
        val created = synchronized(backend) { backend.conversations.values.single { it.conversation.type == "GROUP" } }
        assertEquals(created.conversation.id, navController().currentBackStackEntry?.arguments?.getString("id"))
        assertEquals("周末徒步", created.conversation.title)
        assertEquals(mapOf(userId("alice") to "OWNER", userId("bob") to "MEMBER"), created.members.mapValues { it.value.role })
        // The avatar is looked up by its URL's last path segment. The second value of the stored
        // pair holds its bytes, which must equal those picked.
        assertTrue(synchronized(backend) { backend.avatars.getValue(created.conversation.avatarUrl!!.substringAfterLast('/')).second.contentEquals(PNG) })
    }

    @Test
    fun theOwnerRenamesInvitesPromotesMutesRemovesHandsOverAndLeaves() {
        val id = seedGroup("alice", "bob" to "MEMBER")
        // carol is a contact but not a member, so she can be invited.
        synchronized(backend) { backend.addContacts(userId("alice"), userId("carol")) }
        launch()
        compose.signIn("alice", "alice-password-1")
        openGroup(id)

        inTextDialog("改名") {
            hasText("群名称").typeInto("周日徒步")
            click("保存")
        }
        // Each step waits on the backend, not the screen, so the next step starts after the server
        // has applied the last.
        compose.waitFor { group(id).conversation.title == "周日徒步" }

        click("邀请成员")
        click("carol")
        click("拉入群聊（1）")
        compose.waitFor { roleOf(id, "carol") == "MEMBER" }

        reveal("carol")
        click("carol")
        click("设为管理员")
        compose.waitFor { roleOf(id, "carol") == "ADMIN" }

        click("bob")
        click("1 小时")
        // The test checks only that some mute end was set, not its length.
        compose.waitFor { group(id).members.getValue(userId("bob")).mutedUntil != null }
        click("bob")
        click("移出群聊")
        click("确定")
        // A removed member has no entry, so their role reads as null.
        compose.waitFor { roleOf(id, "bob") == null }

        click("carol")
        click("转让群主")
        click("确定")
        // Handing over swaps the roles: carol becomes owner and alice a plain member.
        compose.waitFor { roleOf(id, "carol") == "OWNER" && roleOf(id, "alice") == "MEMBER" }

        click("\u9000\u51FA\u7FA4\u804A")
        click("确定")
        // After leaving, alice has no role and the app is back on the main route.
        compose.waitFor { roleOf(id, "alice") == null && currentRoute() == "main/{userId}" }
    }

    @Test
    fun thePolicyEditorRefusesOutOfRangeValuesAndSavesTheRest() {
        val id = seedGroup("alice", "bob" to "MEMBER")
        // A capacity is set first, so clearing the field later shows up as a change to null.
        synchronized(backend) { group(id).conversation = group(id).conversation.copy(capacity = 200) }
        launch()
        compose.signIn("alice", "alice-password-1")
        openGroup(id)
        inTextDialog("编辑策略") {
            val slowMode = hasText("慢速模式（秒，0 为关闭）")
            // 90,000 seconds is past the slow mode range, so Save must stay disabled.
            slowMode.typeInto("90000")
            compose.onNode(hasText("Save") and hasClickAction()).assertIsNotEnabled()
            // Typing replaces the field's text, so 30 replaces 90000.
            slowMode.typeInto("30")
            // An empty capacity field is saved as no limit, a null capacity.
            hasText("群容量上限（留空为不限）").typeInto("")
            click("\u5168\u5458\u7981\u8a00\uff08\u7fa4\u4e3b\u548c\u7ba1\u7406\u5458\u9664\u5916\uff09")
            click("Save")
        }
        // Waits for the saved slow mode. The same save set the other fields, so they are read only
        // after it.
        compose.waitFor { group(id).conversation.slowModeSeconds == 30L }
        val saved = group(id).conversation
        assertTrue(saved.allMuted)
        assertEquals(null, saved.capacity)
    }

    @Test
    fun updateGroupPolicyRefusesValuesOutOfRangeBeforeAskingTheServer() {
        val id = seedGroup("alice")
        launch()
        compose.signIn("alice", "alice-password-1")
        val before = group(id).conversation
        // Each request breaks one range. The repository must throw IllegalArgumentException with
        // the shown message.
        val invalid = mapOf(
            UpdateGroupPolicyRequest(deliveryMode = "FAST") to "不支持的群消息模式",
            UpdateGroupPolicyRequest(slowModeSeconds = 86_401) to "慢速模式须为 0–86400 秒",
            UpdateGroupPolicyRequest(capacity = 0) to "群容量须为 1–1000000",
            UpdateGroupPolicyRequest(sampleRate = Double.NaN) to "采样率须为 0–1",
        )
        invalid.forEach { (request, message) ->
            val error = runCatching { runBlocking { programRepository().updateGroupPolicy(id, request) } }.exceptionOrNull()
            assertEquals(message, (error as IllegalArgumentException).message)
        }
        // The stored conversation equals the copy taken before, so no refused request changed it.
        assertEquals(before, group(id).conversation)
        val saved = runBlocking { programRepository().updateGroupPolicy(id, UpdateGroupPolicyRequest(deliveryMode = "MEGA", sampleRate = 0.25)) }
        assertEquals("MEGA", group(id).conversation.deliveryMode)
        // The saved conversation comes back with sampleVersion 2 after this change.
        assertEquals(2L, saved.sampleVersion)
    }

    @Test
    fun anInviteLinkIsShownCopiedSharedRotatedAndRevoked() {
        val id = seedGroup("alice")
        launch()
        compose.signIn("alice", "alice-password-1")
        openGroup(id)
        click("开启群邀请链接")
        // The link must exist in the backend before its URL is built from its token.
        compose.waitFor { synchronized(backend) { id in backend.groups.inviteLinks } }
        // Reads the token on each call, so it sees a rotated one.
        fun url() = "https://chat.example/join/" + synchronized(backend) { backend.groups.inviteLinks.getValue(id).token }
        val first = url()
        reveal(first)
        compose.onNode(hasContentDescription("群邀请二维码")).assertExists()

        click("复制")
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The clipboard holds exactly the first URL.
        assertEquals(first, clipboard.primaryClip?.getItemAt(0)?.text.toString())
        click("分享")
        activity.onActivity {
            // Sharing starts a chooser whose wrapped intent carries the URL as its text.
            val chooser = shadowOf(it).nextStartedActivity
            assertEquals(Intent.ACTION_CHOOSER, chooser.action)
            assertEquals(first, chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)?.getStringExtra(Intent.EXTRA_TEXT))
        }

        click("轮换")
        click("确认更换")
        // Rotation is waited on by the URL changing.
        compose.waitFor { url() != first }
        reveal(url())
        // Once rotated, the old token's preview answers another user with 404.
        assertEquals(404, callAs("bob", "GET", "/api/v1/group-invites/${first.substringAfterLast('/')}/preview"))

        click("关闭邀请")
        // Closing removes the link from the backend, and the screen then offers to open one again.
        compose.waitFor { synchronized(backend) { id !in backend.groups.inviteLinks } }
        reveal("开启群邀请链接")
    }

    @Test
    fun aDeepLinkJoinsAGroupThatAllowsDirectJoiningAndOpensItsChat() {
        val id = seedGroup("alice", directJoin = true)
        val token = synchronized(backend) {
            // A fixed-token link goes straight into the backend, for a group that allows direct
            // joining.
            GroupStore.InviteLink(id, "JOINTOKEN2345", Instant.now()).also { backend.groups.inviteLinks[id] = it }.token
        }
        // The app is launched with the join deep link before sign-in, and the group preview
        // appears after login.
        launch("ysmchat://join/$token")
        compose.enterCredentials("bob", "bob-password-22")
        // Two nodes show this text; index 1 clicks the second.
        compose.onAllNodesWithText("登录")[1].performClick()
        // The preview shows the group's single member, alice, before bob joins.
        compose.waitForText("1 位成员")
        compose.onNodeWithText("周末徒步").assertExists()
        click("加入群聊")
        compose.waitFor { currentRoute() == "chat/{id}" }
        assertEquals(id, navController().currentBackStackEntry?.arguments?.getString("id"))
        // After joining, bob has the role MEMBER.
        assertEquals("MEMBER", roleOf(id, "bob"))
    }

    @Test
    fun aManagerApprovesOneJoinRequestAndRejectsAnother() {
        val id = seedGroup("alice")
        synchronized(backend) { backend.groups.inviteLinks[id] = GroupStore.InviteLink(id, "ASKTOKEN2345", Instant.now()) }
        // bob and carol both apply through the link, each answered 200, before alice signs in.
        listOf("bob", "carol").forEach { assertEquals(200, callAs(it, "POST", "/api/v1/group-invites/ASKTOKEN2345/apply")) }
        // Maps each requester id to its status, read fresh on every call.
        fun statuses() = synchronized(backend) { backend.groups.joinRequests.values.associate { it.requesterId to it.status } }
        launch()
        compose.signIn("alice", "alice-password-1")
        openGroup(id)
        reveal("carol")
        // The first approve button; which request it belongs to is left open, so the checks below
        // find the approved one by its status.
        click("同意")
        compose.waitFor { "APPROVED" in statuses().values }
        click("拒绝")
        compose.waitFor { "REJECTED" in statuses().values }
        // partition splits the approved entry from the rest, and single checks there is exactly
        // one of each.
        val (approved, rejected) = statuses().entries.partition { it.value == "APPROVED" }
        assertEquals("MEMBER", group(id).members[approved.single().key]?.role)
        // The rejected requester never became a member.
        assertEquals(null, group(id).members[rejected.single().key])
        reveal("暂无待审批的入群申请")
    }

    @Test
    fun aManagerUpholdsAReportAndClosesAnAbuseCase() {
        val id = seedGroup("alice", "bob" to "MEMBER")
        val now = Instant.now().toString()
        synchronized(backend) {
            val bob = backend.userByName("bob")!!.publicUser
            // A report by alice and an abuse case, both about bob in this group, are seeded
            // directly.
            backend.groups.reports["r1"] = ConversationReport(id = "r1", reporter = backend.userByName("alice")!!.publicUser, subject = bob, conversationId = id, reasonCode = "SPAM", details = "刷屏广告", createdAt = now, updatedAt = now)
            backend.groups.abuseCases["c1"] = AbuseCase(id = "c1", subject = bob, conversationId = id, ruleCode = "FLOOD", riskScore = 0.9, createdAt = now, updatedAt = now)
        }
        launch()
        compose.signIn("alice", "alice-password-1")
        openGroup(id)
        reveal("举报 · SPAM")
        click("成立")
        // Upholding the report turns its status to RESOLVED.
        compose.waitFor { synchronized(backend) { backend.groups.reports.getValue("r1").status == "RESOLVED" } }
        reveal("案件 · FLOOD")
        click("确认")
        compose.waitFor { synchronized(backend) { backend.groups.abuseCases.getValue("c1").status == "CONFIRMED" } }
        // The confirmed case's row then shows bob with its new status.
        reveal("bob · CONFIRMED")
        click("结案")
        compose.waitFor { synchronized(backend) { backend.groups.abuseCases.getValue("c1").status == "RESOLVED" } }
        // The close button goes away once the case is resolved.
        compose.waitFor { compose.onAllNodesWithText("结案").fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun anAdministratorDemotedMeanwhileIsRefusedWithTheServersReason() {
        // bob starts as an admin, so the rename control shows for him.
        val id = seedGroup("alice", "bob" to "ADMIN")
        launch()
        compose.signIn("bob", "bob-password-22")
        openGroup(id)
        reveal("改名")
        // Bob is demoted as his rename comes in, so no refresh of the app's own can have fetched it before.
        StubServer.beforeDispatch = { request ->
            if (request.method == "PATCH" && request.path == "/api/v1/conversations/$id/title") {
                // Runs as the server receives the rename, so the server judges it with bob already
                // a member.
                synchronized(backend) { group(id).members[userId("bob")] = group(id).members.getValue(userId("bob")).copy(role = "MEMBER") }
            }
        }
        inTextDialog("改名") {
            hasText("群名称").typeInto("改不了")
            click("保存")
        }
        // The server's refusal text reaches the screen.
        reveal("仅群主或管理员可以修改群资料")
        // The refused rename left the stored title as it was.
        assertEquals("周末徒步", group(id).conversation.title)
    }
}

/**
 * The bytes served as the picked image and compared with the stored avatar; their count is the
 * size the provider reports.
 */
private val PNG = byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A, 1, 2, 3)
