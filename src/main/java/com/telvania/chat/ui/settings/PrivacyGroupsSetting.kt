/*
 * Shows the group-invitation row: a PrivacyLevelSetting reading groupsVisibility from the shared
 * state and sending each new choice to the view model as a request with only that field.
 */
package com.telvania.chat.ui.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.telvania.chat.data.api.UpdatePrivacyRequest

internal class PrivacyGroupsSetting(
    private val controlsEnabled: Boolean,
    private val viewModel: PrivacySecurityViewModel,
    private val stateDelegate: State<PrivacySecurityState>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        val value = stateDelegate.value.privacy.groupsVisibility
        // The remembered lambda is rebuilt only when the view model changes.
        val onChange = remember(viewModel) { { next: String -> viewModel.updatePrivacy(UpdatePrivacyRequest(groupsVisibility = next)) } }
        PrivacyLevelSetting("群组邀请", value, controlsEnabled, onChange)
    }
}
