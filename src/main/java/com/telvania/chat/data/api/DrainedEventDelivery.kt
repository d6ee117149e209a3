/*
 * A coroutine body that hands one buffered text event to the client along with the connection
 * generation it was captured for.
 */
package com.telvania.chat.data.api

import kotlinx.coroutines.CoroutineScope

internal class DrainedEventDelivery : suspend (CoroutineScope) -> Unit {

    private val client: RealtimeClient

    private val connectionGeneration: Long

    private val text: String

    constructor(client: RealtimeClient, connectionGeneration: Long, text: String) : super() {
        this.client = client;
        this.connectionGeneration = connectionGeneration;
        this.text = text;
    }

    override suspend fun invoke(scope: CoroutineScope) {
        // The scope argument is unused; only the stored generation and text reach the client.
        client.deliverEvent(connectionGeneration, text)
    }


}
