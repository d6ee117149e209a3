/*
 * Back arrow icon button that invokes onBack when tapped.
 */
package com.telvania.chat.ui.groups

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

@Composable
internal fun CreateGroupBackButton(onBack: () -> Unit) {
  IconButton(onClick = onBack) {
    // The auto-mirrored arrow flips in right-to-left layouts; the description ("Back") gives
    // screen readers a label.
    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回")
  }
}
