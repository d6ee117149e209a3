/*
 * Backs the meeting room screen by loading the meeting and occurrence named in saved state and
 * exposing them as the selected pair that join uses. Join, leave and background or foreground
 * changes go to the meeting manager. The preflight preview is stopped before a join or probe, and
 * it is restarted only while the meeting phase is IDLE. A failed load sets loadError, and it
 * resets the manager only if no meeting is active.
 */
package com.telvania.chat.ui.meeting

import android.content.Intent

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.telvania.chat.data.api.Meeting
import com.telvania.chat.data.api.MeetingApiService
import com.telvania.chat.data.api.MeetingOccurrence
import com.telvania.chat.data.local.TokenStore
import com.telvania.chat.meeting.ActiveMeetingState
import com.telvania.chat.meeting.LocalRecordingController
import com.telvania.chat.meeting.MeetingManager
import com.telvania.chat.meeting.MeetingNetworkProbe
import com.telvania.chat.meeting.MeetingPhase
import com.telvania.chat.meeting.MeetingPreflightController
import com.telvania.chat.meeting.NetworkProbeResult
import com.telvania.chat.util.userMessage

import dagger.hilt.android.lifecycle.HiltViewModel

import javax.inject.Inject

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

@HiltViewModel
class MeetingRoomViewModel @Inject constructor(
    savedState: SavedStateHandle,
    private val api: MeetingApiService,
    private val store: TokenStore,
    val manager: MeetingManager,
    val preflight: MeetingPreflightController,
    val localRecording: LocalRecordingController,
    private val probe: MeetingNetworkProbe
) : ViewModel() {
    val active: StateFlow<ActiveMeetingState> = manager.state
    val network = MutableStateFlow(NetworkProbeResult())
    val probing = MutableStateFlow(false)
    /**
     * Stays null until the token store returns a user; it is filled asynchronously, so early
     * readers may see null.
     */
    val currentUserId = MutableStateFlow<String?>(null)
    /** Why the route's meeting could not be read, shown in place of a join that stays disabled. */
    val loadError = MutableStateFlow<String?>(null)

    private val _selected = MutableStateFlow<Pair<Meeting, MeetingOccurrence>?>(null)
    val selected: StateFlow<Pair<Meeting, MeetingOccurrence>?> = _selected.asStateFlow()

    init {
        viewModelScope.launch {
            currentUserId.value = store.currentUser()?.id
        }

        // A missing id becomes an empty string, which the blank check below treats as nothing to
        // load, so selected stays null.
        val meetingId = savedState.get<String>("meetingId") ?: ""
        val occurrenceId = savedState.get<String>("occurrenceId") ?: ""

        if (meetingId.isNotBlank() && occurrenceId.isNotBlank()) {
            viewModelScope.launch {
                runCatching {
                    val meeting = api.meeting(meetingId)
                    val occurrences = api.occurrences(meetingId).items
                    // The occurrence is matched by id within this meeting's occurrence list; no
                    // match throws, which runCatching routes to onFailure.
                    val occurrence = occurrences.firstOrNull { it.id == occurrenceId }
                        ?: error("会议实例不存在或不在当前时间范围内")
                    _selected.value = meeting to occurrence
                }.onFailure {
                    // Reset only when no meeting is active, so a failed reload never tears down an
                    // ongoing meeting; the preflight then shows why it can't join.
                    if (active.value.meeting == null) {
                        manager.reset()
                        loadError.value = it.userMessage()
                    }
                }
            }
        }
    }

    fun join(password: String?, camera: Boolean) {
        // Does nothing until the load has set a pair.
        val current = _selected.value ?: return
        preflight.stopPreview()
        manager.join(current.first, current.second, password, camera)
    }

    fun runProbe() {
        // Ignores calls while a probe is already running.
        if (probing.value) return
        viewModelScope.launch {
            probing.value = true
            preflight.stopPreview()
            // Clears the previous result first, so the UI shows the default result rather than a
            // stale one while the probe runs.
            network.value = NetworkProbeResult()
            network.value = probe.run()
            probing.value = false
        }
    }

    /** 发起本地录制。 */
    fun startLocalRecording(resultCode: Int, data: Intent?) {
        localRecording.requestStart(resultCode, data)
    }

    fun leave() {
        // 录制进行中离开会议：先停止录制，再离开。
        if (localRecording.state.value.active) {
            localRecording.requestStop()
        }
        manager.leave()
    }

    fun onBackground() {
        // Only the background transition reaches preflight; onForeground leaves the preview alone,
        // and resumePreview restarts it separately.
        preflight.onBackground()
        manager.onBackground()
    }

    fun onForeground() {
        manager.onForeground()
    }

    fun resumePreview(camera: Boolean) {
        // A preview restart is skipped whenever the manager's phase is anything other than IDLE.
        if (manager.state.value.phase == MeetingPhase.IDLE) {
            preflight.startPreview(camera)
        }
    }
}
