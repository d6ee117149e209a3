package com.telvania.chat.ui.chat

import android.Manifest
import android.content.Intent
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.telvania.chat.data.api.Message
import com.telvania.chat.di.AppModule
import com.telvania.chat.waitForText
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Duration
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Attachments, voice messages and the outbox, each from the program's start. */
@RunWith(RobolectricTestRunner::class)
class MediaJobsTest : MediaProgramTest() {
    @Test
    fun filesImagesVideosAndAudioAreSentAndAReceivedFileOpens() {
        val chat = direct("bob")
        val report = ByteArray(2_000) { it.toByte() }
        store(chat, "bob", Message(type = "FILE", attachment = upload("bob", "report.pdf", "application/pdf", report)))
        open("bob")

        val pdf = ByteArray(3_000) { (it * 7).toByte() }
        pick("文件", "plan.pdf", pdf)
        until { messages(chat).any { it.attachment?.fileName == "plan.pdf" } }
        assertArrayEquals(pdf, stored(messages(chat).single { it.attachment?.fileName == "plan.pdf" }.attachment?.id))

        // A photo goes as an image (as picked here: the host's graphics write no WebP).
        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()
        pick("照片", "sunset.png", png)
        until { messages(chat).any { it.type == "IMAGE" } }
        assertTrue(messages(chat).single { it.type == "IMAGE" }.attachment!!.fileName.startsWith("sunset."))

        // No codec of the device takes these bytes, so the video and the audio go as they came.
        val clip = ByteArray(5_000) { 7 }
        pick("视频", "clip.mp4", clip)
        until { messages(chat).any { it.type == "VIDEO" } }
        assertArrayEquals(clip, stored(messages(chat).single { it.type == "VIDEO" }.attachment?.id))
        pick("音频", "song.mp3", ByteArray(4_000) { 3 })
        until { messages(chat).any { it.attachment?.fileName == "song.mp3" } }
        assertEquals("audio/mpeg", messages(chat).single { it.attachment?.fileName == "song.mp3" }.attachment?.mimeType)

        // bob's file is downloaded, then handed to a viewer through the FileProvider. The audio's
        // own message can still take its server id here, and the list then goes back to the latest:
        // the scroll and the tap are tried together.
        until { runCatching { scrollTo("report.pdf"); compose.onNodeWithText("report.pdf").performClick() }.isSuccess }
        var chooser: Intent? = null
        until { generateSequence { shadowOf(activity).nextStartedActivity }.firstOrNull { it.action == Intent.ACTION_CHOOSER }?.also { chooser = it } != null }
        val view = chooser!!.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("application/pdf", view.type)
        assertEquals("${activity.packageName}.fileprovider", view.data?.authority)
        val downloads = activity.getExternalFilesDir(android.os.Environment.DIRECTORY_DOWNLOADS)!!
        assertArrayEquals(report, File(downloads, view.data!!.lastPathSegment!!).readBytes())
    }

    @Test
    fun aVoiceMessageIsRecordedReviewedAndSentAndAReceivedOnePlaysToItsEnd() {
        val chat = direct("bob")
        // Two seconds at the speaker's 5,000 bytes a second.
        store(chat, "bob", Message(type = "VOICE", attachment = upload("bob", "voice.m4a", "audio/mp4", ByteArray(10_000), 2_000)))
        open("bob")
        until { hasIcon("播放音频") }
        compose.onNodeWithContentDescription("播放音频").performClick()
        until { hasIcon("暂停音频") }
        clock(Duration.ofSeconds(2))
        until { hasIcon("播放音频") }

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        until { hasIcon("语音消息") }
        compose.onNodeWithContentDescription("语音消息").performClick()
        compose.waitForText("正在录音 0:00")
        clock(Duration.ofSeconds(3))
        compose.waitForText("正在录音 0:03")
        compose.onNodeWithText("完成").performClick()
        compose.waitForText("语音 0:03")
        compose.onNodeWithText("发送").performClick()
        until { messages(chat).any { it.type == "VOICE" && it.sender.id == id("alice") } }
        // Three seconds (and the moments the taps took) at the recorder's 40 kbit/s.
        assertEquals(3, stored(messages(chat).last().attachment?.id).size / 5_000)
    }

    @Test
    fun aMessageSentWhileTheServerIsUnreachableGoesOutWhenItIsBackAndADeliveryIsAcknowledged() {
        val chat = direct("bob")
        history(chat, "bob", "到哪了")
        open("bob")
        compose.waitForText("到哪了")
        connection(up = false)
        type("路上没信号")
        // The chat's own calls that fail now show their error over the composer: the button is pressed through its action.
        compose.onNodeWithContentDescription("发送").performSemanticsAction(SemanticsActions.OnClick)
        until { compose.onAllNodesWithText("发送失败", substring = true).fetchSemanticsNodes().isNotEmpty() }
        // Once the connection is back, the outbox worker sends it.
        connection(up = true)
        val outbox = WorkManager.getInstance(RuntimeEnvironment.getApplication())
        until { outbox.getWorkInfosForUniqueWork("message-outbox").get().single().state == WorkInfo.State.SUCCEEDED }
        until { messages(chat).any { it.text == "路上没信号" } }
        assertEquals(1, messages(chat).count { it.text == "路上没信号" })

        say("bob", chat, "收到了吗")
        until { message(chat, "收到了吗").deliveredAt != null }
        val database = AppModule.database(RuntimeEnvironment.getApplication())
        until { runBlocking { database.chatDao().pendingDeliveryAcks() }.isEmpty() }
        database.close()
    }
}
