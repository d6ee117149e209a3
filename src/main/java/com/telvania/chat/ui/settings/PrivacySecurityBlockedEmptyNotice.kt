/*
 * Lazy-list item content that always shows the blocked-users section title and, only when the
 * current state holds no blocks, a muted empty-list message under it.
 */
package com.telvania.chat.ui.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

internal class PrivacySecurityBlockedEmptyNotice(private val state: State<PrivacySecurityState>) {
    @Composable
    fun LazyItemScope.Content() {
        SectionTitle("屏蔽的用户")
        if (current().blocks.isEmpty()) {
            Text("还没有屏蔽任何用户", color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }

    private fun current() = state.value
}
