// Stand-in for LiveKit's EventListenable (io.livekit.android.events): a room's event flow.
package io.livekit.android.events

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.SharedFlow

class EventListenable<T> internal constructor(val events: SharedFlow<T>) {
    suspend fun collect(collector: FlowCollector<T>): Nothing = events.collect(collector)
}
