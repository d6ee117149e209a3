/*
 * Holds every argument of meetingRoomContent so that the call can be passed around as a composable
 * function taking a Composer and an Int.
 */
package com.telvania.chat.meeting

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

class MeetingRoomContentLambda(
    private val modifier: Modifier,
    private val state: MeetingPreflightState,
    private val result: NetworkProbeResult?,
    private val enabled: Boolean,
    private val micOn: Boolean,
    private val label: String,
    private val flag: Boolean,
    private val onSelect: (Device) -> Unit,
    private val onChange: (Boolean) -> Unit,
    private val onJoin: () -> Unit,
    private val onLeave: () -> Unit,
    private val onStart: () -> Unit,
    private val onStop: () -> Unit,
    private val onRetry: () -> Unit,
    private val onReport: (String) -> Unit,
    private val changed: Int,
    private val changed1: Int,
) : Function2<Composer, Int, Unit> {

    override fun invoke(composer: Composer, changedFlags: Int) {
        // Forwards the stored values unchanged, then the composer and changedFlags given at this
        // call; changed and changed1 stay as fixed at construction.
        meetingRoomContent(modifier, state, result, enabled, micOn, label, flag, onSelect, onChange, onJoin, onLeave, onStart, onStop, onRetry, onReport, changed, changed1, composer, changedFlags)
    }
}
