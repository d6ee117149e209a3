package com.telvania.chat.ui.settings

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.telvania.chat.data.local.BackgroundKind
import com.telvania.chat.data.local.BackgroundSelection

@Composable
fun AppearanceScreen(
    onBack: () -> Unit,
    viewModel: AppearanceViewModel = hiltViewModel(),
) {
    val state by viewModel.state.collectAsStateWithLifecycle()
    // While busy is true, every theme chip, background chip and the picker button are disabled.
    val busy by viewModel.busy.collectAsStateWithLifecycle()
    val error by viewModel.error.collectAsStateWithLifecycle()
    val snackbarHostState = remember { SnackbarHostState() }
    // OpenDocument returns null when the picker is cancelled. That result is dropped here, and no
    // import runs.
    val pickImage = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.OpenDocument(),
        onResult = { uri -> uri?.let(viewModel::importCustomBackground) },
    )
    // Keyed on Unit, so this reloads once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { viewModel.reload() }
    // Keyed on the message, so a new error restarts the effect. showSnackbar suspends until the
    // snackbar is dismissed, and only then is the error cleared. Clearing resets the key to null,
    // so the same text can show again later.
    LaunchedEffect(error) {
        error?.let {
            snackbarHostState.showSnackbar(it)
            viewModel.clearError()
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("外观") },
                navigationIcon = {
                    androidx.compose.material3.IconButton(onClick = onBack) {
                        androidx.compose.material3.Icon(androidx.compose.material.icons.Icons.Rounded.ArrowBack, contentDescription = "返回")
                    }
                },
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
    ) { padding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(20.dp),
            verticalArrangement = Arrangement.spacedBy(20.dp),
        ) {
            item { Text("使用 Native Material 3 组件；自定义仅支持当前系统推荐的图片选择器。", color = MaterialTheme.colorScheme.onSurfaceVariant) }
            item {
                SettingsSection(title = "应用主题") {
                    ChoiceRow(
                        label = "跟随系统",
                        selected = state.themeMode == ThemeMode.SYSTEM,
                        enabled = !busy,
                        onClick = { viewModel.setThemeMode(ThemeMode.SYSTEM) },
                    )
                    ChoiceRow("浅色", state.themeMode == ThemeMode.LIGHT, !busy) { viewModel.setThemeMode(ThemeMode.LIGHT) }
                    ChoiceRow("深色", state.themeMode == ThemeMode.DARK, !busy) { viewModel.setThemeMode(ThemeMode.DARK) }
                }
            }
            item {
                SettingsSection(title = "聊天背景") {
                    BackgroundChoices(
                        current = state.chatBackground,
                        enabled = !busy,
                        onSelect = viewModel::setChatBackground,
                    )
                }
            }
            item {
                SettingsSection(title = "每个对话的背景") {
                    Text("在对话 `...` 菜单的「对话设置」中可为每个好友或群聊单独选择（包括自定义图片）。聊天头部的外观“果冻”组件可快速覆盖当前会话；若任一自定义图片失败，将恢复系统默认。", color = MaterialTheme.colorScheme.onSurfaceVariant)
                    Button(
                        onClick = {
                            pickImage.launch(
                                arrayOf("image/*"),
                            )
                        },
                        enabled = !busy,
                    ) { Text("选择自定义图片") }
                }
            }
        }
    }
}
