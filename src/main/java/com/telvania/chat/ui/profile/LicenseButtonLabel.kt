/*
 * Button label that reads the license MutableState, so it recomposes when that state changes.
 */
package com.telvania.chat.ui.profile

import android.net.Uri

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class LicenseButtonLabel(
    private val license: MutableState<Uri?>
) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        // Shows the Uri's last path segment, empty if null, or an upload prompt when unset.
        val text = license.value?.let { "已选择：${it.lastPathSegment.orEmpty()}" } ?: "上传营业执照"
        Text(text)
    }
}
