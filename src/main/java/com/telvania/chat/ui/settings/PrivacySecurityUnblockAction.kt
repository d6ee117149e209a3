/*
 * A zero-argument callback that asks the view model to unblock the user in the given block entry,
 * by that user's id.
 */
package com.telvania.chat.ui.settings

import com.telvania.chat.data.api.BlockedUser

internal class PrivacySecurityUnblockAction(
    private val viewModel: PrivacySecurityViewModel,
    private val block: BlockedUser
) : () -> Unit {
    override fun invoke() = viewModel.unblockUser(block.user.id)
}
