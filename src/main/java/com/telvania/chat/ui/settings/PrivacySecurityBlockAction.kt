/*
 * A zero-argument callback that, when run, asks the view model to block the given user by id.
 */
package com.telvania.chat.ui.settings

import com.telvania.chat.data.api.PublicUser

internal class PrivacySecurityBlockAction(
    private val viewModel: PrivacySecurityViewModel,
    private val user: PublicUser
) : () -> Unit {
    override fun invoke() = viewModel.blockUser(user.id)
}
