/*
 * Renders the global chat background section of the appearance settings inside a lazy list item: a
 * title and hint, a rounded preview, preset choices, a picker button and, for custom backgrounds
 * only, a delete button. The UI reads only the shared AppearanceState and busy states passed in.
 * Every change goes through the view model: a preset choice calls setGlobalBackground, a preview
 * error calls reload and the delete button calls deleteBackground. This code only launches the
 * picker, and the chosen Uri goes to the callback the launcher was registered with.
 */
package com.telvania.chat.ui.settings

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.telvania.chat.data.local.AppearanceState
import com.telvania.chat.data.local.BackgroundKind
import com.telvania.chat.data.local.BackgroundSelection
import com.telvania.chat.ui.theme.ChatBackground

/**
 * Reading state.value and busy.value in this body makes the item recompose whenever either state
 * changes.
 */
@Composable
internal fun LazyItemScope.Content(
    viewModel: AppearanceViewModel,
    picker: ManagedActivityResultLauncher<Array<String>, Uri?>,
    state: State<AppearanceState>,
    busy: State<Boolean>,
) {
    // Every control below is disabled while busy; the preview's error action, which reloads the
    // state so that a custom image that fails falls back to the default, is not gated by this flag.
    val enabled = !busy.value
    Text("全局聊天背景", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
    Text(
        "单会话可在聊天设置中覆盖此背景。",
        modifier = Modifier.padding(top = 4.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
    /** 预览卡片 */
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 12.dp)
            .height(110.dp)
            .clip(RoundedCornerShape(12.dp)),
        contentAlignment = Alignment.TopStart,
    ) {
        ChatBackground(
            selection = state.value.globalBackground,
            modifier = Modifier.fillMaxSize(),
            onError = rememberBackgroundErrorAction(viewModel),
        )
    }
    // The preview and the choices read the same globalBackground, so the highlighted choice and
    // the preview stay in step after each selection or reload.
    BackgroundChoices(
        current = state.value.globalBackground,
        enabled = enabled,
        onSelect = rememberBackgroundChoiceAction(viewModel),
    )
    // The array limits the picker to JPEG, PNG and WebP MIME types.
    OutlinedButton(
        onClick = {
            picker.launch(arrayOf("image/jpeg", "image/png", "image/webp"))
        },
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 10.dp),
        enabled = enabled,
    ) {
        Text("选择自定义相册背景")
    }
    /** 仅在使用自定义背景时提供删除按钮。 */
    if (state.value.globalBackground.kind == BackgroundKind.CUSTOM) {
        TextButton(
            onClick = {
                viewModel.deleteBackground()
            },
            enabled = enabled,
        ) { Text("删除自定义背景") }
    }
}

/**
 * Remembering the bound reference keyed on viewModel gives ChatBackground the same lambda across
 * recompositions, and a new one only when a different view model is passed.
 */
@Composable
private fun rememberBackgroundErrorAction(viewModel: AppearanceViewModel): () -> Unit = remember(viewModel) {
    viewModel::reload
}

/**
 * As with the error action, this keeps the onSelect callback stable for BackgroundChoices across
 * recompositions.
 */
@Composable
private fun rememberBackgroundChoiceAction(viewModel: AppearanceViewModel): (BackgroundSelection) -> Unit = remember(viewModel) {
    viewModel::setGlobalBackground
}
