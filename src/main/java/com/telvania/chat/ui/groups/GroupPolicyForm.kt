/*
 * Renders an editable group policy form in Jetpack Compose. It reads and writes caller-owned
 * MutableState holders directly, so every edit lands in the caller's state without separate
 * callbacks. The caller builds a GroupPolicyForm from the current holders and precomputed flags,
 * then calls the instance like a composable. The single busy flag disables every input at once.
 * The three validity booleans only switch their text fields to error styling, so any parsing or
 * range checking happens outside this code.
 */
package com.telvania.chat.ui.groups

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.telvania.chat.R

/**
 * The plain Boolean parameters are fixed for the lifetime of an instance, so a new busy or
 * validity value appears only when the caller constructs a new form. The MutableState holders stay
 * live: reading .value during composition subscribes this form, so a write from any source
 * recomposes it. deliveryMode is an unrestricted String. Only "RELIABLE" and "MEGA" are matched,
 * so any other value leaves both radio buttons unselected and hides the sampling field.
 */
internal class GroupPolicyForm(
    private val busy: Boolean,
    private val sampleRateValid: Boolean,
    private val sampleRate: MutableState<String>,
    private val slowModeValid: Boolean,
    private val slowModeSeconds: MutableState<String>,
    private val exemptAdmins: MutableState<Boolean>,
    private val capacityValid: Boolean,
    private val capacity: MutableState<String>,
    private val antiAbuse: MutableState<Boolean>,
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
    private val deliveryMode: MutableState<String>,
) {
    /**
     * Declaring this as operator invoke lets an instance be called as GroupPolicyForm(...)(). It
     * takes no parameters because every input comes from the constructor.
     */
    @Composable
    operator fun invoke() {
            // Caps the column at 560 dp and makes it scroll vertically, so the long list of
            // toggles stays inside a bounded area. The scroll state is remembered at this call
            // site.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 560.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.Top,
            ) {
                // The two radio buttons act as one single-choice group only by convention. Each
                // onClick writes its own literal into deliveryMode, and selection is derived by
                // comparing against the same literals, so both places must change together.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    RadioButton(
                        selected = deliveryMode.value == "RELIABLE",
                        onClick = { deliveryMode.value = "RELIABLE" },
                        enabled = !busy,
                    )
                    Text("RELIABLE")
                    RadioButton(
                        selected = deliveryMode.value == "MEGA",
                        onClick = { deliveryMode.value = "MEGA" },
                        enabled = !busy,
                    )
                    Text("MEGA")
                }
                // The sampling rate only applies to the MEGA delivery mode
                if (deliveryMode.value == "MEGA") {
                    // This field is composed only while deliveryMode is "MEGA". Switching to
                    // "RELIABLE" removes it but leaves sampleRate.value untouched, so the earlier
                    // text reappears when MEGA is chosen again.
                    OutlinedTextField(
                        value = sampleRate.value,
                        onValueChange = { v -> sampleRate.value = v },
                        enabled = !busy,
                        singleLine = true,
                        label = { Text(stringResource(R.string.group_audit_sampling_rate)) },
                        isError = !sampleRateValid,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 8.dp)
                    )
                }
                // Every keystroke is stored unfiltered in slowModeSeconds, so the text may be
                // empty or non-numeric. The error outline follows slowModeValid, which updates
                // only when the caller rebuilds the form with a new flag.
                OutlinedTextField(
                    value = slowModeSeconds.value,
                    onValueChange = { v -> slowModeSeconds.value = v },
                    enabled = !busy,
                    singleLine = true,
                    label = { Text(stringResource(R.string.group_slow_mode)) },
                    isError = !slowModeValid,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 8.dp)
                )
                // The whole row is clickable, so tapping its label toggles exemptAdmins too. The
                // row inverts the current value, while the Checkbox writes the value it reports.
                // Both are gated by the same !busy, so neither responds while busy.
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier.fillMaxWidth().clickable(enabled = !busy) { exemptAdmins.value = !exemptAdmins.value }
                ) {
                    Checkbox(
                        checked = exemptAdmins.value,
                        onCheckedChange = { v -> exemptAdmins.value = v },
                        enabled = !busy
                    )
                    Text("\u7ba1\u7406\u5458\u4e0d\u53d7\u6162\u901f\u6a21\u5f0f\u9650\u5236")
                }
                // Unlike the other text fields, this one has no top padding, so it sits directly
                // under the preceding row. Like them, capacity is kept as raw text and judged only
                // through capacityValid.
                OutlinedTextField(
                    value = capacity.value,
                    onValueChange = { v -> capacity.value = v },
                    enabled = !busy,
                    singleLine = true,
                    label = { Text(stringResource(R.string.group_max_members)) },
                    isError = !capacityValid,
                    modifier = Modifier.fillMaxWidth()
                )
                // Uses the same clickable-row pattern as the admin exemption row. Tapping anywhere
                // on the row inverts antiAbuse, and the Checkbox writes the value it receives.
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier.fillMaxWidth().clickable(enabled = !busy) { antiAbuse.value = !antiAbuse.value }
                ) {
                    Checkbox(
                        checked = antiAbuse.value,
                        onCheckedChange = { v -> antiAbuse.value = v },
                        enabled = !busy
                    )
                    Text("\u542f\u7528\u53cd\u6ee5\u7528\u68c0\u6d4b")
                }
                // Each PolicyToggle call gets the current value and a lambda that writes back into
                // one specific holder, so pairing a label with the wrong state would go unnoticed
                // at compile time. The calls that follow all repeat this shape.
                PolicyToggle(
                    label = "\u5141\u8bb8\u666e\u901a\u6210\u5458\u64a4\u56de\u81ea\u5df1\u7684\u6d88\u606f",
                    checked = memberMessageDelete.value,
                    enabled = !busy,
                    onChange = { memberMessageDelete.value = it }
                )
                // allMuted is an ordinary toggle here. Turning it on neither disables nor changes
                // any other control in this form.
                PolicyToggle(
                    label = "\u5168\u5458\u7981\u8a00\uff08\u7fa4\u4e3b\u548c\u7ba1\u7406\u5458\u9664\u5916\uff09",
                    checked = allMuted.value,
                    enabled = !busy,
                    onChange = { allMuted.value = it }
                )
                PolicyToggle(
                    label = "\u5141\u8bb8\u666e\u901a\u6210\u5458\u4ece\u7fa4\u5185\u53d1\u8d77\u79c1\u804a",
                    checked = memberDirectChat.value,
                    enabled = !busy,
                    onChange = { memberDirectChat.value = it }
                )
                PolicyToggle(
                    label = "\u5141\u8bb8\u666e\u901a\u6210\u5458\u9080\u8bf7\u6210\u5458",
                    checked = memberInvite.value,
                    enabled = !busy,
                    onChange = { memberInvite.value = it }
                )
                PolicyToggle(
                    label = "\u5141\u8bb8\u666e\u901a\u6210\u5458\u67e5\u770b\u5176\u4ed6\u6210\u5458\u7684\u7528\u6237 ID",
                    checked = memberUserIdVisibility.value,
                    enabled = !busy,
                    onChange = { memberUserIdVisibility.value = it }
                )
                PolicyToggle(
                    label = "\u5141\u8bb8\u666e\u901a\u6210\u5458\u53d1\u9001\u7167\u7247",
                    checked = photoMessages.value,
                    enabled = !busy,
                    onChange = { photoMessages.value = it }
                )
                PolicyToggle(
                    label = "\u5141\u8bb8\u666e\u901a\u6210\u5458\u53d1\u9001\u89c6\u9891\u6587\u4ef6",
                    checked = videoFileMessages.value,
                    enabled = !busy,
                    onChange = { videoFileMessages.value = it }
                )
                PolicyToggle(
                    label = "\u5141\u8bb8\u666e\u901a\u6210\u5458\u53d1\u9001\u89c6\u9891\u6d88\u606f",
                    checked = videoMessages.value,
                    enabled = !busy,
                    onChange = { videoMessages.value = it }
                )
                PolicyToggle(
                    label = "\u5141\u8bb8\u666e\u901a\u6210\u5458\u53d1\u9001\u8bed\u97f3",
                    checked = voiceMessages.value,
                    enabled = !busy,
                    onChange = { voiceMessages.value = it }
                )
                PolicyToggle(
                    label = "\u5141\u8bb8\u666e\u901a\u6210\u5458\u53d1\u9001\u5176\u4ed6\u6587\u4ef6",
                    checked = fileMessages.value,
                    enabled = !busy,
                    onChange = { fileMessages.value = it }
                )
                // Like every toggle here, this one is enabled by !busy alone, so it stays editable
                // whatever the other switches are set to.
                PolicyToggle(
                    label = "\u5141\u8bb8\u666e\u901a\u6210\u5458\u53d1\u9001\u6587\u5b57 URL \u548c\u94fe\u63a5\u5361\u7247",
                    checked = linkMessages.value,
                    enabled = !busy,
                    onChange = { linkMessages.value = it }
                )
                PolicyToggle(
                    label = "\u5141\u8bb8\u5168\u5458\u67e5\u770b\u6210\u5458\u5165\u7fa4\u901a\u77e5",
                    checked = memberJoinNotice.value,
                    enabled = !busy,
                    onChange = { memberJoinNotice.value = it }
                )
                PolicyToggle(
                    label = "\u5141\u8bb8\u666e\u901a\u6210\u5458\u6e05\u7a7a\u5386\u53f2",
                    checked = clearHistory.value,
                    enabled = !busy,
                    onChange = { clearHistory.value = it }
                )
                // directJoin is written only through this toggle's lambda. Nothing in the form
                // derives it from or ties it to the invite toggle above.
                PolicyToggle(
                    label = "\u9080\u8bf7\u94fe\u63a5\u76f4\u63a5\u52a0\u5165\uff08\u65e0\u9700\u5ba1\u6279\uff09",
                    checked = directJoin.value,
                    enabled = !busy,
                    onChange = { directJoin.value = it }
                )
                PolicyToggle(
                    label = "\u5141\u8bb8\u666e\u901a\u6210\u5458\u53d1\u9001\u4e2a\u4eba\u540d\u7247",
                    checked = contactCards.value,
                    enabled = !busy,
                    onChange = { contactCards.value = it }
                )
                // readReceipts also gates the following toggle, whose enabled expression reads
                // readReceipts.value, so flipping this one recomposes both. Turning read receipts
                // off only disables that toggle; readReceiptsAdminsOnly keeps its last value and
                // shows it again when receipts are turned back on.
                PolicyToggle(
                    label = "\u5f00\u542f\u7528\u6237\u5df2\u8bfb\u72b6\u6001",
                    checked = readReceipts.value,
                    enabled = !busy,
                    onChange = { readReceipts.value = it }
                )
                // Only editable while read receipts are turned on
                PolicyToggle(
                    label = "\u4ec5\u7ba1\u7406\u5458\u53ef\u67e5\u770b\u5df2\u8bfb\u72b6\u6001",
                    checked = readReceiptsAdminsOnly.value,
                    enabled = !busy && readReceipts.value,
                    onChange = { readReceiptsAdminsOnly.value = it }
                )
            }
    }
}
