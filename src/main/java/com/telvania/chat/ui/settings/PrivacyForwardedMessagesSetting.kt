/*
 * Shows the forwarded-message-source row: a PrivacyLevelSetting reading
 * forwardedMessagesVisibility from the shared state and sending each new choice to the view model
 * as a request with only that field.
 */
package com.telvania.chat.ui.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.telvania.chat.data.api.UpdatePrivacyRequest

internal class PrivacyForwardedMessagesSetting(
    private val controlsEnabled: Boolean,
    private val viewModel: PrivacySecurityViewModel,
    private val stateDelegate: State<PrivacySecurityState>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        val value = stateDelegate.value.privacy.forwardedMessagesVisibility
        // Keyed on the view model, the remembered lambda stays the same object across
        // recompositions.
        val onChange = remember(viewModel) { { next: String -> viewModel.updatePrivacy(UpdatePrivacyRequest(forwardedMessagesVisibility = next)) } }
        PrivacyLevelSetting("转发消息来源", value, controlsEnabled, onChange)
    }
}
