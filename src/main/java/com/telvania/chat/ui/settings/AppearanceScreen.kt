/*
 * Renders the appearance settings screen: theme mode, color palette, the global background and a
 * custom image picker. AppearanceScreen collects the state, busy and error flows from
 * AppearanceViewModel, and each tap calls back into the view model, whose republished state drives
 * recomposition. While busy is true, each ChoiceRow and the image button shown here are disabled.
 * ChoiceRow and SettingsSection give every group the same chip-and-title layout. BackgroundChoices
 * builds the default and built-in background rows for any caller that passes the current selection
 * and a callback.
 */
package com.telvania.chat.ui.settings

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.rounded.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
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
import androidx.compose.ui.text.font.FontWeight
import com.telvania.chat.data.local.AppearancePalette
import com.telvania.chat.data.local.AppearanceThemeMode
import com.telvania.chat.data.local.BackgroundKind
import com.telvania.chat.data.local.BackgroundSelection

/**
 * The opt-in is needed because TopAppBar is marked experimental in Material 3.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AppearanceScreen(
    onBack: () -> Unit,
    viewModel: AppearanceViewModel = hiltViewModel(),
) {
    // The State holders are kept alongside the delegated values because Content is handed the live
    // State objects rather than a snapshot of their values.
    val stateHolder = viewModel.state.collectAsStateWithLifecycle()
    val state by stateHolder
    val busyHolder = viewModel.busy.collectAsStateWithLifecycle()
    val busy by busyHolder
    val error by viewModel.error.collectAsStateWithLifecycle()
    val snackbarHostState = remember { SnackbarHostState() }
    // OpenDocument returns null when the picker is dismissed, so only a real Uri reaches
    // importCustomBackground; this one launcher serves both the global background section and the
    // per-conversation button.
    val pickImage = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.OpenDocument(),
        onResult = { uri -> uri?.let(viewModel::importCustomBackground) },
    )
    // Keyed on Unit, so reload runs once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { viewModel.reload() }
    // clearError runs only after showSnackbar returns, which suspends until the snackbar is
    // dismissed or times out; if error changes first, this effect is cancelled and restarts with
    // the new value.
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
                    // Each row is marked by comparing themeMode with its own constant, so one row
                    // is marked when the mode is one of these three; taps are ignored while busy.
                    ChoiceRow(
                        label = "跟随系统",
                        selected = state.themeMode == AppearanceThemeMode.SYSTEM,
                        enabled = !busy,
                        onClick = { viewModel.setThemeMode(AppearanceThemeMode.SYSTEM) },
                    )
                    ChoiceRow("浅色", state.themeMode == AppearanceThemeMode.LIGHT, !busy) { viewModel.setThemeMode(AppearanceThemeMode.LIGHT) }
                    ChoiceRow("深色", state.themeMode == AppearanceThemeMode.DARK, !busy) { viewModel.setThemeMode(AppearanceThemeMode.DARK) }
                }
            }
            item {
                SettingsSection(title = "配色") {
                    // Same pattern as the theme rows: a palette outside these three constants
                    // leaves no row marked.
                    ChoiceRow("靛蓝", state.palette == AppearancePalette.INDIGO, !busy) { viewModel.setPalette(AppearancePalette.INDIGO) }
                    ChoiceRow("青绿", state.palette == AppearancePalette.TEAL, !busy) { viewModel.setPalette(AppearancePalette.TEAL) }
                    ChoiceRow("琥珀", state.palette == AppearancePalette.AMBER, !busy) { viewModel.setPalette(AppearancePalette.AMBER) }
                }
            }
            // The global background: preview, choices, the custom image and its removal.
            item { Content(viewModel, pickImage, stateHolder, busyHolder) }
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

@Composable
fun BackgroundChoices(
    current: BackgroundSelection,
    enabled: Boolean,
    showDefault: Boolean = true,
    onSelect: (BackgroundSelection) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // With showDefault false only the three built-in rows appear, so a DEFAULT selection then
        // leaves no row marked.
        if (showDefault) {
            ChoiceRow("系统默认", selected = current.kind == BackgroundKind.DEFAULT, enabled, onClick = { onSelect(BackgroundSelection()) })
        }
        // Built-in rows match on both kind and id; for example, kind BUILTIN with value OCEAN
        // marks only 海蓝, while a DEFAULT selection marks none of these rows whatever its value.
        listOf("MIST" to "晨雾", "OCEAN" to "海蓝", "SUNSET" to "晚霞").forEach { (id, label) ->
            ChoiceRow(label, selected = current.kind == BackgroundKind.BUILTIN && current.value == id, enabled, onClick = { onSelect(BackgroundSelection.builtIn(id)) })
        }
    }
}

@Composable
private fun ChoiceRow(label: String, selected: Boolean, enabled: Boolean, onClick: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth(),
    ) {
        // The chip only reports taps; its selected look comes entirely from the caller's flag, so
        // it changes only after the caller's state does.
        FilterChip(selected = selected, onClick = onClick, enabled = enabled, label = { Text(label) })
        if (selected) Text("当前使用", color = MaterialTheme.colorScheme.primary, modifier = Modifier.padding(start = 12.dp, top = 10.dp))
    }
}

/** A titled group of settings. */
@Composable
private fun SettingsSection(title: String, content: @Composable ColumnScope.() -> Unit) {
    // content runs in this Column's scope, so the 8dp spacing applies between the title and each
    // child of content.
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(title, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
        content()
    }
}
