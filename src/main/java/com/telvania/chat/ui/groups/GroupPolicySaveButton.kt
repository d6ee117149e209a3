/*
 * Renders a Save button that gathers the group policy form into one UpdateGroupPolicyRequest and
 * passes it to the save callback. Toggles and the delivery mode arrive as MutableState holders
 * that are read at click time, while numeric fields arrive already parsed, with validity flags
 * computed by the caller. After calling save, the click sets the shared editing state to false,
 * which ends edit mode.
 */
package com.telvania.chat.ui.groups

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.telvania.chat.data.api.UpdateGroupPolicyRequest

/**
 * Parsed numeric values may be null. The separate valid flags only control whether the button is
 * enabled; they do not change the request content.
 */
internal class GroupPolicySaveButton(
    private val save: (UpdateGroupPolicyRequest) -> Unit,
    private val deliveryMode: MutableState<String>,
    private val parsedSlowModeSeconds: Long?,
    private val exemptAdmins: MutableState<Boolean>,
    private val parsedCapacity: Long?,
    private val antiAbuse: MutableState<Boolean>,
    private val parsedSampleRate: Double?,
    private val memberMessageDelete: MutableState<Boolean>,
    private val allMuted: MutableState<Boolean>,
    private val memberDirectChat: MutableState<Boolean>,
    private val memberInvite: MutableState<Boolean>,
    private val memberUserIdVisibility: MutableState<Boolean>,
    private val photoMessages: MutableState<Boolean>,
    private val videoFileMessages: MutableState<Boolean>,
    private val videoMessages: MutableState<Boolean>,
    private val voiceMessages: MutableState<Boolean>,
    private val fileMessages: MutableState<Boolean>,
    private val linkMessages: MutableState<Boolean>,
    private val memberJoinNotice: MutableState<Boolean>,
    private val clearHistory: MutableState<Boolean>,
    private val directJoin: MutableState<Boolean>,
    private val contactCards: MutableState<Boolean>,
    private val readReceipts: MutableState<Boolean>,
    private val readReceiptsAdminsOnly: MutableState<Boolean>,
    private val busy: Boolean,
    private val slowModeValid: Boolean,
    private val capacityValid: Boolean,
    private val sampleRateValid: Boolean,
    private val editing: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The keys are the state holders themselves, not their values, so toggling a switch does
        // not rebuild the lambda. The lambda reads each .value when clicked, so it still sends the
        // latest form. The parsed numbers are keyed by value, so a new parse yields a new lambda.
        val onClick = remember(save, deliveryMode, parsedSlowModeSeconds, exemptAdmins, parsedCapacity, antiAbuse, parsedSampleRate, memberMessageDelete, allMuted, memberDirectChat, memberInvite, memberUserIdVisibility, photoMessages, videoFileMessages, videoMessages, voiceMessages, fileMessages, linkMessages, memberJoinNotice, clearHistory, directJoin, contactCards, readReceipts, readReceiptsAdminsOnly) {
            {
                // Example: with deliveryMode "MEGA" and parsedSampleRate 0.25, the request carries
                // 0.25; with any other mode it carries null, even if a rate was entered.
                save(UpdateGroupPolicyRequest(
                    deliveryMode = deliveryMode.value,
                    slowModeSeconds = parsedSlowModeSeconds,
                    slowModeExemptAdmins = exemptAdmins.value,
                    capacity = parsedCapacity,
                    antiAbuseEnabled = antiAbuse.value,
                    // The sample rate is only sent for the MEGA delivery mode
                    sampleRate = if (deliveryMode.value == "MEGA") parsedSampleRate else null,
                    memberMessageDeleteEnabled = memberMessageDelete.value,
                    allMuted = allMuted.value,
                    memberDirectChatEnabled = memberDirectChat.value,
                    memberInviteEnabled = memberInvite.value,
                    memberUserIdVisibilityEnabled = memberUserIdVisibility.value,
                    photoMessagesEnabled = photoMessages.value,
                    videoFileMessagesEnabled = videoFileMessages.value,
                    videoMessagesEnabled = videoMessages.value,
                    voiceMessagesEnabled = voiceMessages.value,
                    fileMessagesEnabled = fileMessages.value,
                    linkMessagesEnabled = linkMessages.value,
                    memberJoinNoticeEnabled = memberJoinNotice.value,
                    clearHistoryEnabled = clearHistory.value,
                    directJoinEnabled = directJoin.value,
                    contactCardsEnabled = contactCards.value,
                    readReceiptsEnabled = readReceipts.value,
                    readReceiptsAdminsOnly = readReceiptsAdminsOnly.value,
                    // A blank capacity is sent as null, which clears the limit.
                    includeCapacity = true,
                ))
                // Set only after save returns; if save throws, editing stays true.
                editing.value = false
            }
        }
        // Enabled only when not busy and when slow mode, capacity and sample rate are all valid; a
        // single false flag disables Save.
        TextButton(
            onClick = onClick,
            enabled = !busy && slowModeValid && capacityValid && sampleRateValid,
            content = { Text("Save") },
        )
    }
}
