/*
 * Shows the call-visibility row of the privacy settings: a PrivacyLevelSetting fed from the
 * current privacy state, whose choice is sent to the view model as a request that sets only
 * callsVisibility.
 */
package com.telvania.chat.ui.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.telvania.chat.data.api.UpdatePrivacyRequest

internal class PrivacyCallsSetting(
    private val controlsEnabled: Boolean,
    private val viewModel: PrivacySecurityViewModel,
    private val stateDelegate: State<PrivacySecurityState>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        val value = stateDelegate.value.privacy.callsVisibility
        // The callback is remembered per view model, so each recomposition passes the same
        // instance.
        val onChange = remember(viewModel) { { next: String -> viewModel.updatePrivacy(UpdatePrivacyRequest(callsVisibility = next)) } }
        PrivacyLevelSetting("语音和视频通话", value, controlsEnabled, onChange)
    }
}
