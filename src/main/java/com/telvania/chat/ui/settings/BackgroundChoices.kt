package com.telvania.chat.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.telvania.chat.data.local.BackgroundKind
import com.telvania.chat.data.local.BackgroundSelection

/**
 * With showDefault false, a current selection of kind DEFAULT leaves no row marked as selected.
 */
@Composable
fun BackgroundChoices(
    current: BackgroundSelection,
    enabled: Boolean,
    showDefault: Boolean = true,
    onSelect: (BackgroundSelection) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        if (showDefault) {
            // Picking the default passes a BackgroundSelection built with no arguments. It counts
            // as selected by kind alone, ignoring value.
            ChoiceRow("系统默认", selected = current.kind == BackgroundKind.DEFAULT, enabled, onClick = { onSelect(BackgroundSelection()) })
        }
        // A built-in row is selected only when kind is BUILTIN and value equals its id. A custom
        // image therefore marks none of these rows.
        listOf("MIST" to "晨雾", "OCEAN" to "海蓝", "SUNSET" to "晚霞").forEach { (id, label) ->
            ChoiceRow(label, selected = current.kind == BackgroundKind.BUILTIN && current.value == id, enabled, onClick = { onSelect(BackgroundSelection.builtIn(id)) })
        }
    }
}

@Composable
internal fun ChoiceRow(label: String, selected: Boolean, enabled: Boolean, onClick: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth(),
    ) {
        FilterChip(selected = selected, onClick = onClick, enabled = enabled, label = { Text(label) })
        // The marker text appears only beside the selected chip, so at most one row per group
        // shows it.
        if (selected) Text("当前使用", color = MaterialTheme.colorScheme.primary, modifier = Modifier.padding(start = 12.dp, top = 10.dp))
    }
}
