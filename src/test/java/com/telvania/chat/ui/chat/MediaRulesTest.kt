/*
 * Checks the attachment, voice and outbox rules in two ways: directly, through the policy objects,
 * and end to end through the chat screen, using the backend that the base class exposes. Each
 * screen case opens a direct chat with bob and hands the screen a picked file. It then reads the
 * backend's attachment records under the backend's lock to see whether anything was uploaded. The
 * outbox case drives the chat's view model from its back-stack entry and queues a file while the
 * connection is down. It then lets several drains and the outbox worker meet that file, and counts
 * what reached the conversation.
 */
package com.telvania.chat.ui.chat

import android.net.Uri
import androidx.compose.ui.test.onAllNodesWithText
import androidx.lifecycle.ViewModelProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.telvania.chat.data.repository.AttachmentCompressionPolicy
import com.telvania.chat.data.repository.AttachmentOutputChoice
import com.telvania.chat.media.AudioRules
import com.telvania.chat.navController
import com.telvania.chat.ui.moments.PickedDocuments
import com.telvania.chat.waitForText
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The rules that attachments, voice and the outbox rest on. */
@RunWith(RobolectricTestRunner::class)
class MediaRulesTest : MediaProgramTest() {
    /**
     * 10 * 1024 * 1024 = 10,485,760 bytes. An Int holds it, and the policy calls below widen it to
     * Long.
     */
    private val limit = 10 * 1024 * 1024

    @Test
    fun aFileOverTenMegabytesIsRefusedAndCompressionKeepsTheSmallerFileWithinTheLimit() {
        direct("bob")
        open("bob")
        // One byte over the limit, so only the size check can refuse it, whatever the bytes hold.
        pick("文件", "backup.zip", ByteArray(limit + 1))
        compose.waitForText("文件过大，单次最多 10 MB")
        // Read under the backend's lock because the app's own requests write the same records. An
        // empty list shows the refused file never reached an upload.
        assertTrue(synchronized(backend) { backend.attachments.records.isEmpty() })

        val mb = 1024 * 1024L
        // choose takes the original size and the compressed size, or null when there is no
        // compressed copy. A 12 MB file compressed to 3 MB keeps the compressed copy.
        assertEquals(AttachmentOutputChoice.COMPRESSED, AttachmentCompressionPolicy.choose(12 * mb, 3 * mb))
        // A 2 MB original beats its larger 3 MB compressed copy, so the original is kept.
        assertEquals(AttachmentOutputChoice.ORIGINAL, AttachmentCompressionPolicy.choose(2 * mb, 3 * mb))
        // Exactly 10 MB with no compressed copy passes, so the limit itself is allowed.
        assertEquals(AttachmentOutputChoice.ORIGINAL, AttachmentCompressionPolicy.choose(limit.toLong(), null))
        // Compression to 11 MB still leaves the file over the limit, so it is refused.
        assertEquals(AttachmentOutputChoice.TOO_LARGE, AttachmentCompressionPolicy.choose(12 * mb, 11 * mb))
        // An over-limit original with no compressed result is reported as a failed compression,
        // not as too large.
        assertEquals(AttachmentOutputChoice.COMPRESSION_FAILED, AttachmentCompressionPolicy.choose(12 * mb, null))
    }

    @Test
    fun audioIsKnownByItsExtensionUnderAnAudioOrGenericTypeAndOtherAudioIsRefused() {
        // The extension wins over the given type: an m4a name under audio/mpeg comes back as
        // audio/mp4.
        assertEquals("audio/mp4", AudioRules.normalize("audio/mpeg", "talk.m4a"))
        assertEquals("audio/mpeg", AudioRules.normalize(null, "song.MP3"))
        // A generic type still counts as generic when it carries parameters, and the extension
        // decides the result.
        assertEquals("audio/aac", AudioRules.normalize("application/octet-stream; x=1", "clip.aac"))
        // A type that is neither audio nor generic refuses even a known audio extension.
        assertNull(AudioRules.normalize("text/plain", "song.mp3"))
        // With no extension there is nothing to decide by, so the result is null even under an
        // audio type.
        assertNull(AudioRules.normalize("audio/mpeg", "song"))
        // A wav counts as an audio candidate, so it reaches the audio check, yet it is not
        // supported. The screen case below shows that refusal.
        assertTrue(AudioRules.isAudioCandidate("audio/mp3", "memo.wav"))
        assertFalse(AudioRules.isSupported("audio/mp3", "memo.wav"))
        assertEquals("mp3", AudioRules.cacheExtension("audio/mpeg", "a.mp3"))
        // For this wav under audio/x-wav, the cache extension comes out as m4a.
        assertEquals("m4a", AudioRules.cacheExtension("audio/x-wav", "memo.wav"))

        direct("bob")
        open("bob")
        pick("音频", "memo.wav", ByteArray(2_000))
        compose.waitForText("仅支持可识别的 MP3、M4A 或 AAC 音频")
        assertTrue(synchronized(backend) { backend.attachments.records.isEmpty() })
    }

    @Test
    fun aFileQueuedWhileOfflineIsUploadedAndSentOnceHoweverManyDrainsMeetIt() {
        val chat = direct("bob")
        history(chat, "bob", "发我一下")
        open("bob")
        compose.waitForText("发我一下")
        // Taken from the current back-stack entry, so the test calls the same view model instance
        // the screen uses.
        val viewModel = ViewModelProvider(activity.navController().currentBackStackEntry!!)[ChatViewModel::class.java]

        connection(up = false)
        val uri = Uri.parse("content://${PickedDocuments.AUTHORITY}/plan.pdf")
        // The picker reads this uri's size from documents.sizes, and the shadow resolver on the
        // next line serves the matching 4,000 bytes.
        documents.sizes[uri] = 4_000
        shadowOf(RuntimeEnvironment.getApplication().contentResolver).registerInputStreamSupplier(uri) { ByteArray(4_000).inputStream() }
        viewModel.sendAttachment(uri, image = false)
        // Waiting for the failure text means the offline send has settled before the connection
        // comes back.
        until { compose.onAllNodesWithText("发送失败", substring = true).fetchSemanticsNodes().isNotEmpty() }

        // The worker, the reconnected socket and two more drains all meet the one queued file.
        connection(up = true)
        // Two drains start at once on IO threads, on top of those the reconnect and the worker
        // start. Only one of them may upload and send the file.
        runBlocking(Dispatchers.IO) { List(2) { async { viewModel.repository.drainOutbox() } }.awaitAll() }
        val outbox = WorkManager.getInstance(RuntimeEnvironment.getApplication())
        // single() fails unless exactly one unique work item named message-outbox exists, and that
        // item must have succeeded.
        until { outbox.getWorkInfosForUniqueWork("message-outbox").get().single().state == WorkInfo.State.SUCCEEDED }
        until { messages(chat).any { it.attachment?.fileName == "plan.pdf" } }
        // A second upload or a second send would push one of these counts to 2.
        assertEquals(1, messages(chat).count { it.attachment?.fileName == "plan.pdf" })
        assertEquals(1, synchronized(backend) { backend.attachments.records.size })
    }
}
