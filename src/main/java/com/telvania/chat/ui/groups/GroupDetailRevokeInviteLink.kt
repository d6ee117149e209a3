/*
 * Wraps the view model's revokeInviteLink call as a no-argument function value.
 */
package com.telvania.chat.ui.groups

internal class GroupDetailRevokeInviteLink(
    private val viewModel: GroupDetailViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.revokeInviteLink()
    }
}
