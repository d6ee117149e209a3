/*
 * Holds one recording and its consents, defaulting to a new MeetingRecording and an empty list.
 */
package com.telvania.chat.data.api

data class CreateMeetingRecordingResponse(
    val recording: MeetingRecording = MeetingRecording(),
    val consents: List<RecordingConsent> = emptyList(),
)
