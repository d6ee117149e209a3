package com.telvania.chat.call

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PendingIceQueueTest {

    @Test
    fun drainKeepsArrivalOrderOfTheCurrentRoundAndDropsTheRest() {
        val queue = PendingIceQueue<String>(capacity = 3)
        queue.add("a", null)
        queue.add("b", 0)
        queue.add("c", 1)
        // Full: the oldest candidate gives way.
        queue.add("d", null)
        assertEquals(listOf("b", "d"), queue.drain(0))
        // The candidate of the other round was discarded by the drain, not kept for later.
        assertEquals(0, queue.size)
        assertEquals(emptyList<String>(), queue.drain(1))
    }
}
