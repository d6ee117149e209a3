package com.telvania.chat.call

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CallSignalGuardTest {

    @Test
    fun signalsFromAStaleEpochOrSeenBeforeAreDropped() {
        val guard = CallSignalGuard()
        // A newer offer moves the epoch forward; everything of the older round is stale then.
        assertTrue(guard.acceptOffer(3, "offer-3"))
        assertEquals(3L, guard.epoch)
        assertFalse(guard.acceptOffer(2, "offer-2"))
        assertFalse(guard.acceptAnswer(2, "answer-2"))
        assertFalse(guard.acceptIce(2, "ice-2"))
        assertTrue(guard.acceptIce(3, "ice-3"))
        assertFalse(guard.acceptIce(3, "ice-3"))
        // An answer never moves the epoch; once this side restarts, the same answer is current.
        assertFalse(guard.acceptAnswer(4, "answer-4"))
        assertEquals(4L, guard.beginRestart())
        assertTrue(guard.acceptAnswer(4, "answer-4"))
        // A new call starts a fresh round in which the old ids are accepted again.
        guard.reset()
        assertTrue(guard.acceptOffer(null, "offer-3"))
        assertEquals(0L, guard.epoch)
    }
}
