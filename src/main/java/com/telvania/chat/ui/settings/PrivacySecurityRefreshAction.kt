/*
 * A zero-argument callback that asks the view model to refresh when run.
 */
package com.telvania.chat.ui.settings

internal class PrivacySecurityRefreshAction(private val viewModel: PrivacySecurityViewModel) : () -> Unit {
    override fun invoke() = viewModel.refresh()
}
