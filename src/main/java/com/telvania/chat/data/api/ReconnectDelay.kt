/*
 * Waits wait milliseconds, then asks the client to connect, passing the generation recorded when
 * the delay was scheduled.
 */
package com.telvania.chat.data.api

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

internal class ReconnectDelay : suspend (CoroutineScope) -> Unit {

    private val wait: Long

    private val client: RealtimeClient

    private val expectedGeneration: Long

    constructor(wait: Long, client: RealtimeClient, expectedGeneration: Long) : super() {
        this.wait = wait;
        this.client = client;
        this.expectedGeneration = expectedGeneration;
    }

    override suspend fun invoke(scope: CoroutineScope) {
        // delay suspends, so cancelling the job during the wait skips the reconnect.
        delay(wait)
        client.connect(expectedGeneration)
    }


}
