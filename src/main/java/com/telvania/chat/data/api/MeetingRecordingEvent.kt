/*
 * Wraps a single MeetingRecording, which defaults to a blank recording when none is given.
 */
package com.telvania.chat.data.api

data class MeetingRecordingEvent(
    val recording: MeetingRecording = MeetingRecording(),
)
