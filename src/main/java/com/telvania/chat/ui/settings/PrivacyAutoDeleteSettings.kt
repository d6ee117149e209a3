/*
 * Shows the global auto-delete section: a heading, a helper note, and an AutoDeleteSetting bound
 * to the default auto-delete seconds in the privacy state, whose picks go to the view model as
 * privacy updates.
 */
package com.telvania.chat.ui.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.telvania.chat.data.api.UpdatePrivacyRequest

internal class PrivacyAutoDeleteSettings(
    private val controlsEnabled: Boolean,
    private val viewModel: PrivacySecurityViewModel,
    private val stateDelegate: State<PrivacySecurityState>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        SectionTitle("全局自动删除")
        Text(
            "应用于新会话及未单独设置自动删除的会话。",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // Reading the State value here makes any new privacy snapshot recompose this section with
        // the current seconds.
        val seconds = stateDelegate.value.privacy.defaultAutoDeleteAfterSeconds
        // The flag marks the value as set, so a null value turns auto-delete off.
        val onChange = remember(viewModel) { { next: Long? -> viewModel.updatePrivacy(UpdatePrivacyRequest(defaultAutoDeleteAfterSeconds = next, includeDefaultAutoDelete = true)) } }
        AutoDeleteSetting(seconds, controlsEnabled, onChange)
    }
}
