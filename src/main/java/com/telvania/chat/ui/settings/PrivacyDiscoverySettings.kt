/*
 * Shows the account-discovery section: a heading, a note about friend requests, and two switches
 * for being found by username and by display name. Each switch reads its flag from the shared
 * privacy state and, when toggled, asks the view model for an update naming only that flag.
 */
package com.telvania.chat.ui.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.telvania.chat.data.api.UpdatePrivacyRequest

internal class PrivacyDiscoverySettings(
    private val controlsEnabled: Boolean,
    private val viewModel: PrivacySecurityViewModel,
    private val stateDelegate: State<PrivacySecurityState>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        SectionTitle("账号发现")
        Text(
            "私聊需先发送好友申请，并通过对方同意。",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // Both flags are read from the same State, so one new privacy snapshot refreshes both
        // switches.
        val usernameChecked = stateDelegate.value.privacy.discoverByUsername
        val usernameChange = remember(viewModel) { { checked: Boolean -> viewModel.updatePrivacy(UpdatePrivacyRequest(discoverByUsername = checked)) } }
        SwitchSetting("允许通过用户名找到我", "其他用户可搜索你的完整用户名", usernameChecked, controlsEnabled, usernameChange)
        val displayChecked = stateDelegate.value.privacy.discoverByDisplayName
        // Each switch has its own remembered callback, and the request it builds names only its
        // own flag.
        val displayChange = remember(viewModel) { { checked: Boolean -> viewModel.updatePrivacy(UpdatePrivacyRequest(discoverByDisplayName = checked)) } }
        SwitchSetting("允许通过显示名称找到我", "其他用户可按显示名称搜索到你", displayChecked, controlsEnabled, displayChange)
    }
}
