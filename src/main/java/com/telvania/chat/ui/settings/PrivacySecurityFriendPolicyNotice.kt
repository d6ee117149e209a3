/*
 * Lazy-list item content for the friend-request and visibility section: a title, a small muted
 * explanatory line, and the friend-request policy setting bound to the current privacy state. The
 * value the setting reports is wrapped in an UpdatePrivacyRequest and sent to the view model, and
 * controlsEnabled is passed straight through to the setting.
 */
package com.telvania.chat.ui.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.telvania.chat.data.api.UpdatePrivacyRequest

internal class PrivacySecurityFriendPolicyNotice(
    private val controlsEnabled: Boolean,
    private val viewModel: PrivacySecurityViewModel,
    private val state: State<PrivacySecurityState>
) {
    @Composable
    fun LazyItemScope.Content() {
        SectionTitle("好友申请与信息可见性")
        Text(
            "联系人之外的用户将按照“所有人”或“无人”规则访问对应内容。",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        FriendRequestPolicySetting(
            current().privacy.friendRequestPolicy,
            controlsEnabled
        ) {
            viewModel.updatePrivacy(UpdatePrivacyRequest(it))
        }
    }

    private fun current() = state.value
}
