/*
 * Shows a label in the theme's error color inside a row, its text chosen by myRole.
 */
package com.telvania.chat.ui.groups

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class GroupDetailRoleLabel(
    private val myRole: String,
) {
    @Composable
    fun RowScope.Content() {
        // The match is exact and case-sensitive, so "owner" gets the short text.
        Text(
            if (myRole == "OWNER") "退出群聊（需先转让或解散）" else "退出群聊",
            color = MaterialTheme.colorScheme.error,
        )
    }
}
