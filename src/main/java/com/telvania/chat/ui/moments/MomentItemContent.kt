/*
 * Draws one moment card for a list index and wires its callbacks to the view model. Like and
 * delete progress come from the id sets in the UI state. The current user's id, which may be null,
 * comes from meDelegate. Requesting a delete only stores the moment in pendingDeleteDelegate; the
 * feed asks for confirmation before deleting it.
 */
package com.telvania.chat.ui.moments

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.telvania.chat.data.api.Moment
import com.telvania.chat.data.api.User

class MomentItemContent(
    private val items: List<Moment>,
    private val viewModel: MomentsViewModel,
    private val canInteract: Boolean,
    private val meDelegate: State<User?>,
    private val stateDelegate: State<MomentsUiState>,
    private val pendingDeleteDelegate: MutableState<Moment?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val m = items[index]
        val meId = meDelegate.value?.id
        MomentCard(
            moment = m,
            meId = meId,
            isLiking = stateDelegate.value.likingIds.contains(m.id),
            isDeleting = stateDelegate.value.deletingIds.contains(m.id),
            onToggleLike = MomentsLikeAction(viewModel, m),
            onRequestDelete = MomentsDeleteAction(m, pendingDeleteDelegate),
            onOpenComments = MomentsOpenCommentsAction(viewModel, m),
            onDeleteComment = MomentsDeleteCommentAction(viewModel, m),
            canInteract = canInteract,
        )
    }
}
