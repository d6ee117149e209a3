/*
 * Callback that adds the contact's user id to the draft's participantIds when selected is true and
 * removes it when false, storing a new copy of the draft.
 */
package com.telvania.chat.ui.meeting

import androidx.compose.runtime.MutableState
import com.telvania.chat.data.api.Contact

internal class MeetingEditorParticipantToggle(
    private val contact: Contact,
    private val draftState: MutableState<MeetingDraft>
) : (Boolean) -> Unit {
    override fun invoke(selected: Boolean) {
        // Reading draftState.value when the call runs means each toggle starts from the latest
        // draft.
        draftState.value = draftState.value.copy(
            participantIds = if (selected) {
                draftState.value.participantIds + contact.user.id
            } else {
                draftState.value.participantIds - contact.user.id
            }
        )
    }
}
