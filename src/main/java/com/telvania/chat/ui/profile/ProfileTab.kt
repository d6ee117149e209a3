/*
 * Builds the "me" tab from three ProfileViewModel flows: the user, the saved accounts and a state
 * with busy, error and notice. Which sections are expanded and which dialogs are open is kept in
 * saveable booleans. Opening security or verification triggers a refresh. An error or notice in
 * the state is shown once in the snackbar and then consumed. Account switching and deactivation
 * run from dialogs drawn after the scrolling column. The rows use ProfileSection, ProfileRow and
 * ProfileDivider.
 */
package com.telvania.chat.ui.profile

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.outlined.AccountBalanceWallet
import androidx.compose.material.icons.outlined.CardGiftcard
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.ExpandLess
import androidx.compose.material.icons.outlined.ExpandMore
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.Palette
import androidx.compose.material.icons.outlined.Storage
import androidx.compose.material.icons.outlined.VerifiedUser
import androidx.compose.material.icons.outlined.VideoCall
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.telvania.chat.data.api.User
import com.telvania.chat.ui.Avatar

/**
 * The "me" tab: the signed-in user's card with the profile form and the verification, the entries
 * to the wallet, referrals, meetings and the settings screens, then account switching, account
 * security and sign-out.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProfileTab(
    viewModel: ProfileViewModel,
    onLogout: () -> Unit,
    onAddAccount: () -> Unit,
    onWallet: () -> Unit,
    onReferrals: () -> Unit,
    onMeetings: () -> Unit,
    onPrivacySecurity: () -> Unit,
    onAppearance: () -> Unit,
    onStorage: () -> Unit,
    snackbar: SnackbarHostState,
) {
    // Collected with the lifecycle, so the flows are only read while the tab is at least started.
    val user = viewModel.user.collectAsStateWithLifecycle()
    val accounts = viewModel.accounts.collectAsStateWithLifecycle()
    val state = viewModel.state.collectAsStateWithLifecycle()
    // These flags survive recreation, so an expanded section or open dialog comes back as it was.
    val accountsOpen = rememberSaveable { mutableStateOf(false) }
    val securityExpanded = rememberSaveable { mutableStateOf(false) }
    val deactivateOpen = rememberSaveable { mutableStateOf(false) }
    val profileExpanded = rememberSaveable { mutableStateOf(false) }
    val verificationExpanded = rememberSaveable { mutableStateOf(false) }
    // The system picker hands back the chosen image; a cancelled pick gives null and changes nothing.
    val avatarPicker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri -> if (uri != null) viewModel.uploadAvatar(uri) }
    // The password drafts use plain remember, so they are cleared when the activity is recreated.
    // They are read by the security content built below.
    val oldPassword = remember { mutableStateOf("") }
    val newPassword = remember { mutableStateOf("") }
    // Runs each time the flag changes and refreshes only on opening; collapsing does not reload.
    LaunchedEffect(securityExpanded.value) {
        if (securityExpanded.value) viewModel.refreshSecurity()
    }
    LaunchedEffect(verificationExpanded.value) {
        if (verificationExpanded.value) viewModel.refreshVerification()
    }
    // An error wins over a notice when both are set.
    val message = state.value.error ?: state.value.notice
    // showSnackbar suspends until the snackbar is dismissed, so the message is cleared only
    // afterwards; clearing it first would change the key and cancel the snackbar at once.
    LaunchedEffect(message) {
        if (message != null) {
            snackbar.showSnackbar(message)
            viewModel.consumeMessages()
        }
    }
    // Built once per viewModel and onLogout, but it is given State holders rather than values, so
    // it still reads current data on every composition.
    val group = remember(viewModel, onLogout) {
        ProfileGroupContent(user, accounts, state, accountsOpen, securityExpanded, deactivateOpen, oldPassword, newPassword, viewModel, onLogout)
    }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        // Zero insets keep the app bar from adding system-bar padding of its own.
        TopAppBar(title = { Text("我") }, windowInsets = WindowInsets(0, 0, 0, 0))
        // The user card, profile form and verification appear only once a user is loaded.
        user.value?.let { me ->
            val name = me.displayName.ifBlank { me.username }
            ProfileSection {
                Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                    Avatar(name, 64.dp, me.avatarUrl)
                    Column(Modifier.weight(1f).padding(start = 16.dp)) {
                        Text(name, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
                        Text("@${me.username}", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                        Text("用户 ID：${me.displayUserId}", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                    }
                }
                ProfileDivider()
                ProfileRow(Icons.Outlined.Edit, "编辑资料", "昵称、简介与头像", { profileExpanded.value = !profileExpanded.value }, profileExpanded.value)
                if (profileExpanded.value) {
                    // The avatar pick is limited to image MIME types; the result goes to
                    // uploadAvatar in the launcher above.
                    ProfileEditSection(me, state.value.busy, viewModel::saveProfile) { avatarPicker.launch(arrayOf("image/*")) }
                }
                ProfileDivider()
                ProfileRow(Icons.Outlined.VerifiedUser, "实名认证", "个人认证与企业认证", { verificationExpanded.value = !verificationExpanded.value }, verificationExpanded.value)
                if (verificationExpanded.value) VerificationSection(state.value, viewModel)
            }
        }
        ProfileSection {
            ProfileRow(Icons.Outlined.AccountBalanceWallet, "钱包", "余额、明细与提现", onWallet)
            ProfileDivider()
            ProfileRow(Icons.Outlined.CardGiftcard, "邀请好友", "邀请码、邀请记录与成长值", onReferrals)
            ProfileDivider()
            ProfileRow(Icons.Outlined.VideoCall, "会议", "预约、加入与管理会议", onMeetings)
        }
        ProfileSection {
            ProfileRow(Icons.Outlined.Lock, "隐私与安全", "隐私设置、黑名单、两步验证与应用锁", onPrivacySecurity)
            ProfileDivider()
            ProfileRow(Icons.Outlined.Palette, "外观", "主题、配色与聊天背景", onAppearance)
            ProfileDivider()
            ProfileRow(Icons.Outlined.Storage, "存储空间", "查看与清理本机缓存", onStorage)
        }
        // Content is called within the group object's scope, inside this section's column.
        ProfileSection { with(group) { Content() } }
    }
    if (accountsOpen.value) {
        AlertDialog(
            onDismissRequest = { accountsOpen.value = false },
            title = { Text("账号切换") },
            text = {
                LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // One item per saved account, addressed by index, with its content type taken
                    // from ProfileItemContentType.
                    items(accounts.value.size, contentType = ProfileItemContentType({ null }, accounts.value)) { index ->
                        ProfileItemContent(accounts.value, viewModel, accountsOpen, state)(this, index)
                    }
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    accountsOpen.value = false
                    onAddAccount()
                }) { Text("添加账号") }
            },
            dismissButton = { TextButton(onClick = { accountsOpen.value = false }) { Text("取消") } },
        )
    }
    if (deactivateOpen.value) {
        // This remember leaves composition when the dialog closes, so the password starts empty
        // each time the dialog opens.
        var password by remember { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { deactivateOpen.value = false },
            title = { Text("注销账号") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("注销后无法恢复。请输入当前密码确认。")
                    OutlinedTextField(
                        value = password,
                        onValueChange = { password = it },
                        label = { Text("密码") },
                        visualTransformation = PasswordVisualTransformation(),
                        singleLine = true,
                    )
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        deactivateOpen.value = false
                        viewModel.deactivate(password)
                    },
                    enabled = password.isNotEmpty() && !state.value.busy,
                ) { Text("确认注销", color = MaterialTheme.colorScheme.error) }
            },
            dismissButton = { TextButton(onClick = { deactivateOpen.value = false }) { Text("取消") } },
        )
    }
}

/**
 * Switches to the tapped account and closes the list. The current account only closes it, as
 * there is nothing to switch to.
 */
internal fun onAccountClick(viewModel: ProfileViewModel, user: User, accountsOpen: MutableState<Boolean>) {
    // The list closes first in every case. A switch happens only for a different id, or for any
    // account when no user is loaded.
    accountsOpen.value = false
    if (user.id != viewModel.user.value?.id) viewModel.switchAccount(user.id)
}

@Composable
private fun ProfileSection(content: @Composable ColumnScope.() -> Unit) {
    // Clipping before the background makes the fill follow the 16 dp rounded corners.
    Column(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 6.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(MaterialTheme.colorScheme.surfaceContainerLow),
        content = content,
    )
}

/**
 * An entry of the "me" tab. A row that opens a section in place passes [expanded] and shows an
 * arrow up or down; the others lead to another screen, except a [danger] one, drawn in the error
 * colour.
 */
@Composable
internal fun ProfileRow(
    icon: ImageVector,
    title: String,
    subtitle: String,
    onClick: () -> Unit,
    expanded: Boolean? = null,
    danger: Boolean = false,
) {
    val color = if (danger) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Danger rows tint the icon in the error colour, and all others in the primary colour.
        Icon(icon, null, tint = if (danger) color else MaterialTheme.colorScheme.primary)
        Column(Modifier.weight(1f).padding(horizontal = 14.dp)) {
            Text(title, color = color, fontWeight = FontWeight.Medium)
            Text(subtitle, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        }
        // A danger row with no expanded value gets no trailing icon; other such rows get a right
        // arrow.
        val trailing = when (expanded) {
            null -> Icons.AutoMirrored.Filled.KeyboardArrowRight.takeUnless { danger }
            true -> Icons.Outlined.ExpandLess
            false -> Icons.Outlined.ExpandMore
        }
        trailing?.let { Icon(it, null, tint = MaterialTheme.colorScheme.onSurfaceVariant) }
    }
}

@Composable
internal fun ProfileDivider() {
    // The 54 dp start inset is the row's 16 dp padding plus the 24 dp default icon size plus the
    // text's 14 dp padding, so the line starts under the titles.
    HorizontalDivider(
        Modifier.padding(start = 54.dp),
        thickness = 0.5.dp,
        color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.55f),
    )
}
