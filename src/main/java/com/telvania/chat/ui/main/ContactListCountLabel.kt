/*
 * Shows the contact count as a small labelLarge header in a lazy list, in the onSurfaceVariant
 * color.
 */
package com.telvania.chat.ui.main

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp

@Composable
internal fun LazyItemScope.ContactListCountLabel(
    state: MainUiState
) {
    // The size is appended to the fixed prefix, so 12 contacts end the label with 12.
    val str: String = "我的联系人 · " + state.contacts.size
    // Arguments run start, top, end, bottom: 20dp before the text, 10dp above, nothing after, 6dp
    // below.
    val startPadding: Modifier = Modifier.padding(20.dp, 10.dp, 0.dp, 6.dp)
    val labelLarge: TextStyle = MaterialTheme.typography.labelLarge
    Text(str, startPadding, MaterialTheme.colorScheme.onSurfaceVariant, style = labelLarge)
}
