/*
 * Checks LocalRecordingController's start gate under Robolectric: a start needs a granted
 * screen-capture result, only one recording may be starting at a time, and a service that goes
 * away before capture puts the controller back to IDLE with an error. Started services are read
 * back from the shadow application, so the test sees the intent the controller sends to
 * ScreenRecordingService.
 */
package com.telvania.chat.meeting

import android.app.Activity
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LocalRecordingControllerTest {
    private val app = RuntimeEnvironment.getApplication()
    private val controller = LocalRecordingController(app)

    /**
     * nextStartedService removes one intent on each call and returns null when none is left, which
     * ends the sequence, so reading it also empties the shadow's list.
     */
    private fun startedServices() = generateSequence { shadowOf(app).nextStartedService }.toList()

    @Test
    fun aStartNeedsThisGrantAndNoOtherRecording() {
        // A cancelled grant sets an error and leaves the phase at IDLE.
        controller.requestStart(Activity.RESULT_CANCELED, null)
        assertEquals("必须完成本次系统屏幕录制授权", controller.state.value.error)
        assertEquals(LocalRecordingPhase.IDLE, controller.state.value.phase)

        controller.requestStart(Activity.RESULT_OK, Intent())
        assertEquals(LocalRecordingPhase.STARTING, controller.state.value.phase)
        assertNull(controller.state.value.error)
        // A second start while the first is STARTING is refused, and single() below then shows
        // that no second service intent went out.
        controller.requestStart(Activity.RESULT_OK, Intent())
        assertEquals("已有本地录制任务", controller.state.value.error)

        val start = startedServices().single()
        assertEquals(ScreenRecordingService.ACTION_START, start.action)
        assertEquals(Activity.RESULT_OK, start.getIntExtra(ScreenRecordingService.EXTRA_RESULT_CODE, 0))
    }

    @Test
    fun aServiceGoneBeforeCaptureEndsTheStartAndFreesItForTheNext() {
        controller.requestStart(Activity.RESULT_OK, Intent())
        // Stands for the service ending before capture began.
        controller.onServiceDestroyed()
        assertEquals(LocalRecordingPhase.IDLE, controller.state.value.phase)
        assertEquals("录制服务已停止，已保留可用文件", controller.state.value.error)

        // A new start is accepted straight away, so the destroy freed the controller for it.
        controller.requestStart(Activity.RESULT_OK, Intent())
        assertEquals(LocalRecordingPhase.STARTING, controller.state.value.phase)
    }
}
