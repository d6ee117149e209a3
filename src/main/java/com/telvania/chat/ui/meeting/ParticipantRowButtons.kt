/*
 * Builds the moderation buttons for one participant row inside a FlowRow. Each button only passes
 * an action string or a target role to a callback. The single enabled flag turns all buttons on or
 * off together.
 */
package com.telvania.chat.ui.meeting

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

import com.telvania.chat.data.api.MeetingParticipant

@OptIn(androidx.compose.foundation.layout.ExperimentalLayoutApi::class)
@Composable
internal fun FlowRowScope.ParticipantRowButtons(
    participant: MeetingParticipant,
    enabled: Boolean,
    onReviewParticipant: (MeetingParticipant, String) -> Unit,
    onSetParticipantRole: (MeetingParticipant, String) -> Unit,
) {
    // Approve and reject are offered only to participants in WAITING or INVITED status.
    if (participant.status in setOf("WAITING", "INVITED")) {
        TextButton({ onReviewParticipant(participant, "APPROVE") }, enabled = enabled) { Text("允许") }
        TextButton({ onReviewParticipant(participant, "REJECT") }, enabled = enabled) { Text("拒绝") }
    }
    if (participant.status !in setOf("REMOVED", "REJECTED")) TextButton({ onReviewParticipant(participant, "REMOVE") }, enabled = enabled) { Text("移除") }
    // Toggles the role: CO_HOST becomes PARTICIPANT, and any other role becomes CO_HOST. The label
    // follows the same test.
    TextButton({ onSetParticipantRole(participant, if (participant.role == "CO_HOST") "PARTICIPANT" else "CO_HOST") }, enabled = enabled) {
        Text(if (participant.role == "CO_HOST") "取消联席主持" else "设为联席主持")
    }
}
