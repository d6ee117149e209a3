/*
 * Renders one lazy-list row as a card for the SystemNotice at the given index. The row shows a
 * type label, a status label, the title, the body and one time line. The class holds the notice
 * list and is itself the composable item function, so the list calls invoke with its item scope
 * and an index. The scope is never used.
 */
package com.telvania.chat.ui.main

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.telvania.chat.data.api.SystemNotice
import com.telvania.chat.ui.formatTime

internal class NoticeItemContent(private val items: List<SystemNotice>) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // Throws if index is outside items, so the list's item count must equal items.size.
        val it = items[index]
        Card(
            colors = CardDefaults.cardColors(
                containerColor = MaterialTheme.colorScheme.surfaceVariant,
            ),
        ) {
            Column(Modifier.fillMaxWidth().padding(12.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Only a type exactly equal to "ANNOUNCEMENT" gets the first label; any other
                    // value, including other letter case, gets the second.
                    Text(
                        if (it.type == "ANNOUNCEMENT") "公告" else "通知",
                        color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.labelMedium,
                    )
                    Spacer(Modifier.width(8.dp))
                    // withdrawn sets both the text and its color: error color when true, primary
                    // otherwise.
                    Text(
                        if (it.withdrawn) "已撤回" else "有效",
                        color = if (it.withdrawn) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.labelMedium,
                    )
                }
                Text(
                    it.title,
                    modifier = Modifier.padding(top = 6.dp),
                    fontWeight = FontWeight.SemiBold,
                )
                Text(
                    it.body,
                    modifier = Modifier.padding(top = 4.dp),
                    style = MaterialTheme.typography.bodyMedium,
                )
                // A non-null withdrawnAt wins, and publishedAt is then not shown at all. Both
                // timestamps go through formatTime.
                val stateText =
                    it.withdrawnAt?.let { ts -> "撤回于 ${formatTime(ts)}" } ?: "发布于 ${formatTime(it.publishedAt)}"
                Text(
                    stateText,
                    modifier = Modifier.padding(top = 6.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
    }
}
