/*
 * Draws a lock icon plus a label chosen by the occurrence's lock state.
 */
package com.telvania.chat.ui.meeting

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.telvania.chat.data.api.MeetingOccurrence

// Button content that toggles an occurrence's lock.
internal class LockToggleContent(
    private val item: MeetingOccurrence
) {
    @Composable
    fun invoke(scope: RowScope) {
        // A null description marks the icon as decorative, and the text beside it carries the
        // meaning.
        Icon(
            imageVector = Icons.Default.Lock,
            contentDescription = null
        )
        // Locked items show the unlock wording, and unlocked ones show the lock wording.
        Text(if (item.locked) "解锁" else "锁定")
    }
}
