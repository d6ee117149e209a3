package com.telvania.chat.data.api

import com.telvania.chat.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ApiEndpointSelectorTest {

    @Test
    fun transportFailureMovesToTheNextEndpointOnceAndWrapsAround() {
        val selector = ApiEndpointSelector(listOf("http://127.0.0.1:1", "http://127.0.0.1:2/"), random = { 0.0 })
        assertEquals("http://127.0.0.1:1", selector.currentBaseUrl())
        assertTrue(selector.reportTransportFailure("http://127.0.0.1:1"))
        // A second report of the endpoint that already failed is stale.
        assertFalse(selector.reportTransportFailure("http://127.0.0.1:1"))
        assertEquals("http://127.0.0.1:2", selector.currentBaseUrl())
        assertTrue(selector.reportTransportFailure("http://127.0.0.1:2"))
        assertEquals("http://127.0.0.1:1", selector.currentBaseUrl())
    }

    @Test
    fun theLinkedResourcesAnswerThroughR() {
        assertEquals("YSM Chat", RuntimeEnvironment.getApplication().getString(R.string.app_name))
    }
}
