package com.telvania.chat.call

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Samples go through CallStatsTracker into the policy, as CallManager.processStats hands them on. */
@RunWith(RobolectricTestRunner::class)
class MediaQualityPolicyTest {
    private val tracker = CallStatsTracker()
    private val policy = MediaQualityPolicy()
    private var time = 0L
    private var received = 0L
    private var lost = 0L

    /** One stats sample 5 s after the last, with [newLost] of 100 packets lost since then. */
    private fun sample(newLost: Long): VideoQuality {
        time += 5_000
        received += 100 - newLost
        lost += newLost
        val snapshot = CallStatsSnapshot(time, inboundPackets = received, inboundPacketsLost = lost, roundTripTimeSeconds = 0.05)
        return policy.evaluate(tracker.sample(snapshot))
    }

    @Test
    fun twoPoorSamplesInARowStepDownOneLevelAndANeutralSampleBreaksTheRun() {
        sample(0)
        assertEquals(VideoQuality.HIGH, sample(20))
        assertEquals(VideoQuality.MEDIUM, sample(20))
        sample(20)
        // 5 % loss is neither poor nor good.
        sample(5)
        assertEquals(VideoQuality.MEDIUM, sample(20))
        assertEquals(VideoQuality.LOW, sample(20))
    }

    @Test
    fun severeLossTurnsVideoOffAndOnlySixGoodSamplesClimbOneLevel() {
        sample(0)
        sample(40)
        assertEquals(VideoQuality.AUDIO_ONLY, sample(40))
        repeat(5) { assertEquals(VideoQuality.AUDIO_ONLY, sample(0)) }
        assertEquals(VideoQuality.LOW, sample(0))
    }
}
