/*
 * Renders the account part of a profile screen inside a caller's Column: an account-switch row, a
 * security row that expands into a panel, and a logout row. The class keeps no state of its own.
 * It reads State values and writes MutableState flags and password text, all owned by the caller,
 * so each recomposition sees current values. Password changes and device revocation are handed to
 * ProfileViewModel. The busy flag in ProfileState disables the save and revoke buttons, while the
 * switch, deactivate and logout rows only set flags or call back to the caller.
 */
package com.telvania.chat.ui.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Logout
import androidx.compose.material.icons.outlined.Security
import androidx.compose.material.icons.outlined.SwitchAccount
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

import com.telvania.chat.data.api.User
import com.telvania.chat.ui.formatTime

/**
 * Each parameter is a State holder rather than a plain value, so reading .value during composition
 * subscribes this UI to later changes.
 */
class ProfileGroupContent(
    private val user: State<User?>,
    private val accounts: State<List<User>>,
    private val profileState: State<ProfileState>,
    private val accountsOpen: MutableState<Boolean>,
    private val securityExpanded: MutableState<Boolean>,
    private val deactivateOpen: MutableState<Boolean>,
    private val oldPassword: MutableState<String>,
    private val newPassword: MutableState<String>,
    private val viewModel: ProfileViewModel,
    private val onLogout: () -> Unit,
) {
    @Composable
    fun ColumnScope.Content() {
        // A null user gives an empty name after "@". For example, username "ann" with three stored
        // accounts produces "当前 @ann · 3 个已添加账号".
        ProfileRow(
            icon = Icons.Outlined.SwitchAccount,
            title = "账号切换",
            subtitle = "当前 @${user.value?.username.orEmpty()} · ${accounts.value.size} 个已添加账号",
            onClick = { accountsOpen.value = true },
        )
        ProfileDivider()
        // Tapping flips securityExpanded. Passing the same value as expanded lets the row show the
        // open or closed state that matches the panel below.
        ProfileRow(
            icon = Icons.Outlined.Security,
            title = "账号安全",
            subtitle = "密码、设备会话、登录记录与注销",
            onClick = { securityExpanded.value = !securityExpanded.value },
            expanded = securityExpanded.value,
        )
        // The panel is composed only while expanded. Collapsing it drops the panel from
        // composition, but any typed password text survives because oldPassword and newPassword
        // belong to the caller.
        if (securityExpanded.value) {
            HorizontalDivider(
                modifier = Modifier.padding(horizontal = 16.dp),
                thickness = 0.5.dp,
                color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.55f),
            )
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Text("修改密码", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall)
                    OutlinedTextField(
                        value = oldPassword.value,
                        onValueChange = { oldPassword.value = it },
                        label = { Text("原密码") },
                        visualTransformation = PasswordVisualTransformation(),
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    OutlinedTextField(
                        value = newPassword.value,
                        onValueChange = { newPassword.value = it },
                        label = { Text("新密码，至少12位") },
                        visualTransformation = PasswordVisualTransformation(),
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    // Both fields are cleared right after the request is handed to the view model,
                    // whatever its outcome. The button is enabled only when not busy, the old
                    // password is not blank, and the new one has at least 12 characters. An
                    // 11-character new password keeps it disabled.
                    Button(
                        onClick = {
                            viewModel.changePassword(oldPassword.value, newPassword.value)
                            oldPassword.value = ""
                            newPassword.value = ""
                        },
                        enabled = !profileState.value.busy && oldPassword.value.isNotBlank() && newPassword.value.length >= 12,
                        modifier = Modifier.align(Alignment.End),
                    ) { Text("保存密码") }
                }
                HorizontalDivider(thickness = 0.5.dp, color = MaterialTheme.colorScheme.outlineVariant)
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("设备会话", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall)
                    // With an empty list this message is shown and the forEach below draws
                    // nothing, so the section never appears blank.
                    if (profileState.value.devices.isEmpty()) {
                        Text("暂无设备会话", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                    }
                    profileState.value.devices.forEach { device ->
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(12.dp))
                                .background(MaterialTheme.colorScheme.surfaceContainerLow)
                                .padding(12.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // weight(1f) gives the text column all width left after the button,
                            // which keeps the revoke button at the row's right edge.
                            Column(modifier = Modifier.weight(1f)) {
                                // A null deviceName falls back to a generic Android label.
                                Text(device.deviceName ?: "Android 设备", fontWeight = FontWeight.SemiBold)
                                // The current device gets a "当前设备 · " prefix before the last-used
                                // time. Other devices show the time alone.
                                Text(
                                    "${if (device.current) "当前设备 · " else ""}最近使用 ${formatTime(device.lastUsedAt)}",
                                    style = MaterialTheme.typography.bodySmall,
                                )
                                device.ipAddress?.let { ip ->
                                    Text(ip, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                                }
                            }
                            // No revoke button is offered for the current device, so this list
                            // cannot end the session in use. Other sessions are revoked by their
                            // familyId.
                            if (!device.current) {
                                TextButton(onClick = { viewModel.revokeDevice(device.familyId) }, enabled = !profileState.value.busy) {
                                    Text("撤销")
                                }
                            }
                        }
                    }
                }
                HorizontalDivider(thickness = 0.5.dp, color = MaterialTheme.colorScheme.outlineVariant)
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("最近登录记录", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall)
                    if (profileState.value.loginRecords.isEmpty()) {
                        Text("暂无登录记录", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                    }
                    // Only the first 20 records are shown, in the order the state holds them.
                    // Nothing is sorted here, so which 20 appear depends on that order.
                    profileState.value.loginRecords.take(20).forEach { record ->
                        Column(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
                            /**
                             * Success is drawn in the primary color. A failure is drawn in the
                             * error color and appends the record's reason.
                             */
                            Text(
                                if (record.success) "登录成功" else "登录失败 · ${record.reason}",
                                color = if (record.success) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.error,
                            )
                            /**
                             * Missing device name or IP address is replaced by placeholder text,
                             * so the line always has three parts.
                             */
                            Text(
                                "${formatTime(record.createdAt)} · ${record.deviceName ?: "未知设备"} · ${record.ipAddress ?: "未知 IP"}",
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                    }
                }
                HorizontalDivider(thickness = 0.5.dp, color = MaterialTheme.colorScheme.outlineVariant)
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Text("账号注销", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall)
                    Text(
                        "注销将匿名化账号并撤销所有设备，历史消息保留为“已注销用户”。",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    // This button only raises deactivateOpen. Unlike the save and revoke buttons,
                    // it is not disabled by busy.
                    OutlinedButton(
                        onClick = { deactivateOpen.value = true },
                        modifier = Modifier.align(Alignment.End),
                    ) {
                        Text("注销账号")
                    }
                }
            }
        }
        ProfileDivider()
        // The logout callback is passed through unchanged. The danger flag asks ProfileRow for its
        // warning styling.
        ProfileRow(
            icon = Icons.Outlined.Logout,
            title = "退出当前账号",
            subtitle = "仅退出当前账号，保留其他已添加账号",
            onClick = onLogout,
            danger = true,
        )
    }
}
