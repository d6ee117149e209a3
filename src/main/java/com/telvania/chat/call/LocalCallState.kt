/*
 * Immutable snapshot of the local call UI: the active call, its phase, the end reason, the audio
 * and camera toggles and any error.
 */
package com.telvania.chat.call

import com.telvania.chat.data.api.Call

data class LocalCallState(
    val call: Call? = null,
    val phase: CallPhase = CallPhase.IDLE,
    val endReason: String? = null,
    val muted: Boolean = false,
    val speakerOn: Boolean = false,
    val frontCamera: Boolean = true,
    val initiatedByMe: Boolean = false,
    val error: String? = null,
)
