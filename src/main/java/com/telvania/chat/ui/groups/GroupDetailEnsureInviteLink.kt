/*
 * Wraps the view model's ensureInviteLink call as a no-argument function value.
 */
package com.telvania.chat.ui.groups

internal class GroupDetailEnsureInviteLink(
    private val viewModel: GroupDetailViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.ensureInviteLink()
    }
}
