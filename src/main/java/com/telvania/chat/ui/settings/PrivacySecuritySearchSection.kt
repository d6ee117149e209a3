/*
 * Lazy-list item content for finding a user to block: a single-line text field, a search button
 * and a not-found message. The query lives in the caller's blockQuery state, so typing writes it
 * back and the field reads it again on recomposition. The button hands the raw query to
 * searchUsers, and the busy, searched and result values come back through state.
 */
package com.telvania.chat.ui.settings

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

internal class PrivacySecuritySearchSection(
    private val blockQuery: MutableState<String>,
    private val viewModel: PrivacySecurityViewModel,
    private val state: State<PrivacySecurityState>
) {
    @Composable
    fun LazyItemScope.Content() {
        Text("按用户 ID 或完整用户名搜索并屏蔽", fontWeight = FontWeight.SemiBold)
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                value = blockQuery.value,
                onValueChange = { blockQuery.value = it },
                modifier = Modifier.weight(1f),
                label = { Text("用户 ID 或用户名") },
                placeholder = { Text("10001 或 username") },
                singleLine = true
            )
            Spacer(modifier = Modifier.width(8.dp))
            Button(
                onClick = { viewModel.searchUsers(blockQuery.value) },
                enabled = !current().busy && blockQuery.value.isNotBlank()
            ) { Text("查找") }
        }
        // The message appears only after a search has run and returned no results, so it stays
        // hidden before the first search.
        if (current().searched && current().searchResults.isEmpty()) {
            Text("未找到该用户，请核对 5 位用户 ID 或完整用户名", color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }

    private fun current() = state.value
}
