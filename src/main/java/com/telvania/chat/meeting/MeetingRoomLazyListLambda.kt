/*
 * Adapts meetingRoomLazyList to a LazyListScope receiver so the connected meeting's list content
 * can be passed as one object. invoke only appends the scope as the last argument.
 */
package com.telvania.chat.meeting

import android.content.Context
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.lazy.LazyListScope

class MeetingRoomLazyListLambda(
    private val state: ActiveMeetingState,
    private val manager: MeetingManager,
    private val leave: () -> Unit,
    private val userId: String,
    private val localRecording: LocalRecordingState,
    private val launcher: ManagedActivityResultLauncher<*, *>,
    private val context: Context,
) : Function1<LazyListScope, Unit> {

    override fun invoke(scope: LazyListScope) {
        meetingRoomLazyList(state, manager, leave, userId, localRecording, launcher, context, scope)
    }
}

/**
 * The connected meeting, top to bottom: speaker and link, the controls, the own camera, the remote
 * participants, participant management, cloud recording and local screen recording.
 */
internal fun meetingRoomLazyList(
    state: ActiveMeetingState,
    manager: MeetingManager,
    leave: () -> Unit,
    userId: String,
    localRecording: LocalRecordingState,
    launcher: ManagedActivityResultLauncher<*, *>,
    context: Context,
    scope: LazyListScope,
) = with(scope) {
    // A new ConnectedContentSpeakerItem is built each time this item composes; it holds nothing
    // but state.
    item { ConnectedContentSpeakerItem(state).invoke(this) }
    item { ConnectedContentControls(manager, leave, state) }
    // Without a local video track the own-camera row is left out of the list.
    state.localVideoTrack?.let { track ->
        item { ConnectedContentLocalVideo(track, manager) }
    }
    // Keying by identity lets each participant's item keep its state when others join or leave;
    // lazy lists require keys to be unique, so two participants sharing one identity would fail.
    items(state.remoteMedia.size, key = { state.remoteMedia[it].identity }) { index ->
        ParticipantItemContent(state.remoteMedia, manager)(this, index)
    }
    item { ConnectedContentParticipants(state, userId, manager) }
    item { ConnectedContentCloudRecording(state, userId, manager) }
    // The launcher is the screen-capture consent's, started with the system's capture intent.
    @Suppress("UNCHECKED_CAST")
    val projectionLauncher = launcher as ManagedActivityResultLauncher<Intent, ActivityResult>
    item { ConnectedContentLocalRecording(localRecording, projectionLauncher, context) }
}
