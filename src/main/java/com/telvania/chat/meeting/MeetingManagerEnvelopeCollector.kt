/*
 * Turns websocket envelopes into meeting updates on the manager. Each envelope's type string picks
 * an event class, and its data is parsed with the manager's Gson. A parse failure or a null inner
 * field is dropped without error, because runCatching, getOrNull and ?.let skip the handler call.
 * Envelopes without data, or with a type not listed, are ignored. Consent updates change no state
 * here; they only start a consent refresh.
 */
package com.telvania.chat.meeting

import com.telvania.chat.data.api.MeetingEvent
import com.telvania.chat.data.api.MeetingOccurrenceEvent
import com.telvania.chat.data.api.MeetingParticipantEvent
import com.telvania.chat.data.api.MeetingRecordingEvent
import com.telvania.chat.data.api.RecordingConsentEvent
import com.telvania.chat.data.api.WsEnvelope

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

internal class MeetingManagerEnvelopeCollector(
    private val scope: CoroutineScope,
    private val manager: MeetingManager
) : FlowCollector<WsEnvelope> {
    override suspend fun emit(value: WsEnvelope) {
        val data = value.data ?: return
        when (value.type) {
            "meeting.participant.updated" -> {
                runCatching { manager.gson.fromJson(data, MeetingParticipantEvent::class.java).participant }
                    .getOrNull()?.let(manager::onParticipant)
            }
            "meeting.recording.updated" -> {
                runCatching { manager.gson.fromJson(data, MeetingRecordingEvent::class.java).recording }
                    .getOrNull()?.let(manager::onRecording)
            }
            "meeting.occurrence.updated" -> {
                runCatching { manager.gson.fromJson(data, MeetingOccurrenceEvent::class.java).occurrence }
                    .getOrNull()?.let(manager::onOccurrence)
            }
            "meeting.recording-consent.updated" -> {
                // If parsing fails or consent is null, emit returns at once and nothing else runs
                // for this envelope.
                val consent = runCatching {
                    manager.gson.fromJson(data, RecordingConsentEvent::class.java).consent
                }.getOrNull() ?: return
                // Only refresh consents for recordings that are already known
                if (manager._state.value.consents.isNotEmpty() &&
                    manager._state.value.consents.any { it.recordingId == consent.recordingId }
                ) {
                    // The refresh runs on the manager's scope, so emit returns without waiting for
                    // it to finish.
                    manager.scope.launch { manager.refreshConsents(consent.recordingId) }
                }
            }
            "meeting.updated" -> {
                runCatching { manager.gson.fromJson(data, MeetingEvent::class.java).meeting }
                    .getOrNull()?.let(manager::onMeeting)
            }
        }
    }
}
