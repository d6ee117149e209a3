/*
 * Binds meetingRoomEffect's inputs into one function of the shape DisposableEffect expects, so the
 * effect can be handed over as an object.
 */
package com.telvania.chat.meeting

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.lifecycle.LifecycleOwner

import com.telvania.chat.ui.meeting.MeetingRoomViewModel

class MeetingRoomEffectLambda(
    private val owner: LifecycleOwner,
    private val viewModel: MeetingRoomViewModel,
    private val uiState: State<MeetingRoomUiState>,
    private val statusState: State<MeetingRoomStatusState>,
    private val mutableState: MutableState<String?>,
) : Function1<DisposableEffectScope, DisposableEffectResult> {

    override fun invoke(scope: DisposableEffectScope): DisposableEffectResult {
        // The returned result carries the cleanup that DisposableEffect runs when the effect
        // leaves composition or its keys change.
        return meetingRoomEffect(owner, viewModel, uiState, statusState, mutableState, scope)
    }
}
