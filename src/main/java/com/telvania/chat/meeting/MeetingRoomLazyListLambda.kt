package com.telvania.chat.meeting

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.LazyListScope

/**
 * Bundles everything meetingRoomLazyList needs, so the list content can be passed wherever a
 * LazyListScope receiver function is expected.
 */
class MeetingRoomLazyListLambda(
    private val state: ActiveMeetingState,
    private val manager: MeetingManager,
    private val action: () -> Unit,
    private val label: String,
    private val localRecording: LocalRecordingState,
    private val launcher: ManagedActivityResultLauncher<*, *>,
    private val context: Context,
) : Function1<LazyListScope, Unit> {

    override fun invoke(scope: LazyListScope) {
        meetingRoomLazyList(state, manager, action, label, localRecording, launcher, context, scope)
    }
}
