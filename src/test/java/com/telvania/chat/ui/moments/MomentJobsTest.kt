/*
 * Drives the moments tab under Robolectric as alice, with bob made her contact before each test.
 * Moments are seeded straight into the StubServer backend by addMoment, and the backend is read
 * back under its lock to check posts, uploads, likes, comments and the events sent to bob. Picked
 * images are simulated in two parts: PickedDocuments answers name, size and type queries for
 * content URIs, and picked registers each URI's bytes with the shadow resolver. answerPicker then
 * returns those URIs to the activity as the result of its document request. scrollTo advances the
 * main looper on each check, so delayed feed updates get applied.
 */
package com.telvania.chat.ui.moments

import android.app.Activity
import android.content.ClipData
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.provider.OpenableColumns
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import com.telvania.chat.MainActivity
import com.telvania.chat.ProgramRule
import com.telvania.chat.programComposeRule
import com.telvania.chat.signIn
import com.telvania.chat.stub.server.MomentRecord
import com.telvania.chat.stub.server.StubServer
import com.telvania.chat.waitFor
import com.telvania.chat.waitForText
import java.net.URLConnection
import java.time.Duration
import java.time.Instant
import java.util.UUID
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The moments jobs on the moments tab, signed in as alice, whose contact bob is. */
@RunWith(RobolectricTestRunner::class)
class MomentJobsTest {
    @get:Rule(order = 0)
    val compose = programComposeRule()

    @get:Rule(order = 1)
    val program = ProgramRule()

    private val backend = StubServer.backend
    private lateinit var aliceId: String
    private lateinit var bobId: String
    private lateinit var activity: MainActivity
    private val documents = Robolectric.setupContentProvider(PickedDocuments::class.java, PickedDocuments.AUTHORITY)

    @Before
    fun makeContacts() = synchronized(backend) {
        aliceId = backend.userByName("alice")!!.user.id
        bobId = backend.userByName("bob")!!.user.id
        backend.addContacts(aliceId, bobId)
    }

    private fun addMoment(authorId: String, text: String, at: Instant = Instant.now()) = synchronized(backend) {
        // Each moment gets a random id and no images; the record returned is the same object
        // stored in the backend, so tests can watch its likes and comments change.
        MomentRecord(UUID.randomUUID().toString(), authorId, text, emptyList(), at).also { backend.moments[it.id] = it }
    }

    /**
     * Matches vertically scrollable nodes; onNode fails unless exactly one is on screen.
     */
    private val verticalList = SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange)

    private fun openMoments() {
        // The activity is kept so answerPicker can read and answer its activity requests.
        program.launch().onActivity { activity = it }
        compose.signIn("alice", "alice-password-1")
        compose.onNodeWithText("朋友圈").performClick()
    }

    /**
     * Scrolls the screen's list to a text, waiting for it while the main looper's clock runs on (the
     * feed applies realtime events after a quiet time).
     */
    private fun scrollTo(text: String) = compose.waitFor {
        // Each check moves the main looper's clock 100 ms forward, so time-based work scheduled
        // there gets to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        // The check passes only when the scroll found a node with the text.
        runCatching { compose.onNode(verticalList).performScrollToNode(hasText(text)) }.isSuccess
    }

    /** A document the picker hands back: its name, size and type from the provider, its bytes through the resolver. */
    private fun picked(name: String, bytes: ByteArray): Uri {
        // The last path segment is the file name, from which PickedDocuments derives both the
        // display name and the type.
        val uri = Uri.parse("content://${PickedDocuments.AUTHORITY}/$name")
        documents.sizes[uri] = bytes.size.toLong()
        shadowOf(RuntimeEnvironment.getApplication().contentResolver).registerInputStreamSupplier(uri) { bytes.inputStream() }
        return uri
    }

    /** Answers the system picker that the composer started with [uris]. */
    private fun answerPicker(vararg uris: Uri) {
        // Lets the click's effects settle, so the picker request has been started before it is
        // read.
        compose.waitForIdle()
        val shadow = shadowOf(activity)
        val request = shadow.nextStartedActivityForResult
        // Fails the test if the composer started anything other than an open-document request.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.action)
        val result = Intent().apply {
            // The first URI seeds the ClipData and the rest are added as items; first() throws if
            // no URI is given.
            clipData = ClipData.newRawUri(null, uris.first()).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } }
        }
        shadow.receiveResult(request.intent, Activity.RESULT_OK, result)
    }

    @Test
    fun aContactsMomentsComeInPagesAndANewOneArrivesLive() {
        val start = Instant.now().minusSeconds(3600)
        (1..25).forEach { addMoment(bobId, "bob moment $it", start.plusSeconds(it.toLong())) }
        openMoments()
        compose.waitForText("bob moment 25")
        // The footer asks for the next page when it is reached; the last moment is on that page.
        scrollTo("bob moment 1")

        val live = addMoment(bobId, "bob posts now")
        // The realtime event goes to alice only; the moment itself is already stored.
        synchronized(backend) { backend.record(aliceId, "moment.changed", mapOf("momentId" to live.id, "action" to "created")) }
        scrollTo("bob posts now")
    }

    @Test
    fun aMomentIsPostedWithItsPickedImageAndContactsAreTold() {
        val png = byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 1, 2, 3)
        openMoments()
        compose.onNodeWithContentDescription("发动态").performClick()
        compose.onNodeWithText("这一刻的想法…").performTextInput("hello moments")
        compose.onNodeWithText("添加图片/视频").performClick()
        answerPicker(picked("sunset.png", png))
        // Continues only once exactly one picked-image thumbnail is shown.
        compose.waitFor { compose.onAllNodesWithContentDescription("已选图片").fetchSemanticsNodes().size == 1 }
        scrollTo("发布")
        compose.onNodeWithText("发布").performClick()
        // Published, the composer closes and the feed shows the new moment.
        compose.waitFor { compose.onAllNodesWithText("发布朋友圈").fetchSemanticsNodes().isEmpty() }
        scrollTo("hello moments")

        synchronized(backend) {
            val moment = backend.moments.values.single()
            assertEquals(listOf("hello moments", "sunset.png"), listOf(moment.text, moment.images.single().fileName))
            // The stored attachment is found through the id of the moment's single image.
            val stored = backend.attachments.records.getValue(moment.images.single().id)
            assertEquals("moment", stored.purpose)
            assertArrayEquals(png, stored.bytes)
            // Every event bob has, up to 100 from the start, reduced to type and moment id;
            // exactly one moment.changed must have been sent.
            val told = backend.eventsAfter(bobId, null, 100).items.map { it.type to it.data!!.asJsonObject["momentId"].asString }
            assertEquals(listOf("moment.changed" to moment.id), told)
        }
    }

    @Test
    fun aFailedImageIsSkippedAndTheImagesAlreadyUploadedAreNotSentAgain() {
        openMoments()
        compose.onNodeWithContentDescription("发动态").performClick()
        compose.onNodeWithText("添加图片/视频").performClick()
        // The middle file is the one expected to fail, as only a.png and c.png end up on the
        // moment.
        answerPicker(picked("a.png", byteArrayOf(1)), picked("notes.txt", byteArrayOf(2)), picked("c.png", byteArrayOf(3)))
        scrollTo("发布")
        compose.onNodeWithText("发布").performClick()
        scrollTo("跳过失败项")
        compose.onNodeWithText("跳过失败项").performClick()
        compose.waitFor { compose.onAllNodesWithText("发布朋友圈").fetchSemanticsNodes().isEmpty() }

        synchronized(backend) {
            assertEquals(listOf("a.png", "c.png"), backend.moments.values.single().images.map { it.fileName })
            // Two stored attachments means the two good images were each uploaded once and the
            // failed file not at all.
            assertEquals(2, backend.attachments.records.size)
        }
    }

    @Test
    fun aMomentIsLikedCommentedAndDeletedAndACommentDeleted() {
        // Sixty seconds old, so bob's moment, stamped now, is the newer one.
        val mine = addMoment(aliceId, "alice's morning", Instant.now().minusSeconds(60))
        val bobs = addMoment(bobId, "bob's sunset")
        openMoments()
        compose.waitForText("alice's morning")
        // Bob's moment is the newer, so its buttons come first.
        compose.onAllNodesWithContentDescription("点赞")[0].performClick()
        // bobs is the record stored in the backend, so its likes can be read directly.
        compose.waitFor { synchronized(backend) { aliceId in bobs.likes } }

        // Only one delete button is expected, on alice's own moment; onNodeWithContentDescription
        // fails on more than one.
        compose.onNodeWithContentDescription("删除动态").performClick()
        compose.onNodeWithText("删除").performClick()
        compose.waitFor { compose.onAllNodesWithText("alice's morning").fetchSemanticsNodes().isEmpty() }
        assertEquals(null, synchronized(backend) { backend.moments[mine.id] })

        // With alice's moment deleted, index 0 is the comment button on bob's moment.
        compose.onAllNodesWithContentDescription("评论")[0].performClick()
        compose.onNodeWithText("写评论…").performTextInput("nice one")
        compose.onNodeWithText("发送").performClick()
        compose.waitFor { synchronized(backend) { bobs.comments.map { it.text } == listOf("nice one") } }
        compose.waitFor { compose.onAllNodesWithContentDescription("删除评论").fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodesWithContentDescription("删除评论")[0].performClick()
        compose.waitFor { synchronized(backend) { bobs.comments.isEmpty() } }
    }
}

/**
 * The documents provider that the system picker's results come from: each document's display name
 * and size, and its type from its name. (Robolectric can't open file descriptors here, so the bytes
 * are registered with the resolver instead.)
 */
class PickedDocuments : ContentProvider() {
    /**
     * Filled by the test through picked; a URI it never saw gets a null size.
     */
    val sizes = HashMap<Uri, Long>()

    override fun onCreate() = true

    /**
     * Returns one row for any URI, ignoring the projection, selection and order, with the name
     * taken from the last path segment.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?): Cursor =
        MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply { addRow(arrayOf(uri.lastPathSegment, sizes[uri])) }

    /**
     * The type is guessed from the name's extension and is null when the extension is not known.
     */
    override fun getType(uri: Uri): String? = URLConnection.guessContentTypeFromName(uri.lastPathSegment)

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0

    companion object {
        /**
         * Has to match the authority in the URIs that picked builds.
         */
        const val AUTHORITY = "picked.documents"
    }
}
