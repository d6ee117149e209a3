/*
 * Checks the moment composer's limits at two levels: the pure selection and text helpers in
 * MomentRules, and MomentRepository's checks, which reject input or paused features with a
 * message. Each test builds a new repository on the stub server after a reset, together with a
 * ClientConfigManager whose refreshed feature flags change what the repository accepts. refusal
 * runs a suspend call and keeps only the message of what it threw, or null when the call succeeds.
 */
package com.telvania.chat.data.sync

import android.net.Uri
import com.telvania.chat.data.api.ApiService
import com.telvania.chat.data.api.ClientConfigManager
import com.telvania.chat.data.api.ClientFeatures
import com.telvania.chat.data.repository.AttachmentReader
import com.telvania.chat.data.repository.MomentRepository
import com.telvania.chat.stub.server.StubServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/** The composer's image and text limits, and writing refused while the server pauses it. */
@RunWith(RobolectricTestRunner::class)
class MomentRulesTest {
    private lateinit var config: ClientConfigManager
    private lateinit var repository: MomentRepository

    @Before
    fun repositoryOnTheStandIn() {
        // A plain Retrofit client aimed straight at the stub server, with none of the app's
        // interceptors.
        val api = Retrofit.Builder()
            .baseUrl(StubServer.start() + "/")
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(ApiService::class.java)
        // The backend is reset on every test, so each test starts from the backend's initial state
        // whatever an earlier test changed.
        StubServer.reset()
        config = ClientConfigManager(api)
        repository = MomentRepository(api, AttachmentReader(RuntimeEnvironment.getApplication()), config)
    }

    private fun refusal(write: suspend () -> Any): String? =
        runCatching { runBlocking { write() } }.exceptionOrNull()?.message

    @Test
    fun imagesStopAtNineAndRepeatsAreNotCounted() {
        // Worked example: 8 are already chosen and 8, 9, 10 and 11 are picked with identity keys.
        // 8 is a repeat and is dropped without being counted, 9 fills the ninth place, and 10 and
        // 11 are the two rejected.
        val selection = MomentRules.selectImages((1..8).map { "$it" }, listOf("8", "9", "10", "11")) { it }
        assertEquals((1..9).map { "$it" }, selection.items)
        assertEquals(2, selection.rejectedCount)
        // Ten images are refused by the repository too, under the same limit of nine.
        assertEquals("最多选择 9 张图片", refusal { repository.createMoment(null, (1..10).map { "$it" }) })
    }

    @Test
    fun textIsCutToTwoThousandAndLongerTextOrCommentsAreRefused() {
        // 2001 characters are cut down to the first 2000, counted as chars.
        assertEquals(2000, MomentRules.limitText("字".repeat(2001)).length)
        // Blank text with no images cannot be published, but empty text with one image can.
        assertFalse(MomentRules.canPublish("  ", 0))
        assertTrue(MomentRules.canPublish("", 1))
        assertEquals("文字最多 2000 字", refusal { repository.createMoment("x".repeat(2001), null) })
        assertEquals("请输入文字或选择图片", refusal { repository.createMoment("   ", listOf()) })
        assertEquals("评论最多 500 字", refusal { repository.createComment("m", "x".repeat(501)) })
    }

    @Test
    fun writingIsRefusedWhileTheServerPausesIt() {
        // Turning a feature off on the backend has no effect on the repository until
        // config.refresh has fetched it and returned true.
        synchronized(StubServer.backend) { StubServer.backend.features[ClientFeatures.ATTACHMENTS_UPLOAD] = false }
        assertTrue(runBlocking { config.refresh() })
        val image = Uri.parse("content://picked.documents/a.png")
        // The picked URI points at no real file, and the pause refusal is what comes back.
        assertEquals("当前已暂停上传附件", refusal { repository.uploadImage(image) })

        synchronized(StubServer.backend) { StubServer.backend.features[ClientFeatures.MOMENTS_INTERACT] = false }
        assertTrue(runBlocking { config.refresh() })
        // Once interaction is paused, all four writes below give this one message, including the
        // image upload, which no longer reports the upload pause.
        val paused = "当前已暂停发布和互动"
        assertEquals(paused, refusal { repository.createMoment("hello", null) })
        assertEquals(paused, refusal { repository.setLiked("m", true) })
        assertEquals(paused, refusal { repository.createComment("m", "hi") })
        assertEquals(paused, refusal { repository.uploadImage(image) })
    }
}
