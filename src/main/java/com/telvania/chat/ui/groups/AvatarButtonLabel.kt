/*
 * Avatar button label: prompts choosing an optional avatar while avatarUri is null, else changing
 * it.
 */
package com.telvania.chat.ui.groups

import android.net.Uri
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.AvatarButtonLabel(avatarUri: Uri?) {
  Text(if (avatarUri == null) "选择群头像（可选）" else "更换群头像")
}
