/*
 * Forms and text for the "me" tab's profile and verification areas, handing every submission to
 * ProfileViewModel. The profile form keeps its draft in saveable state keyed by the user id. The
 * verification area keeps its own drafts and shows a one-line status built by verificationText
 * from the loaded AccountVerification. Nothing is sent until a button is pressed, and every submit
 * button is disabled while the state is busy.
 */
package com.telvania.chat.ui.profile

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.telvania.chat.data.api.AccountVerification
import com.telvania.chat.data.api.User

/** The profile form of the "me" tab: display name and bio, saved together, and the avatar. */
@Composable
internal fun ProfileEditSection(me: User, busy: Boolean, onSave: (String, String) -> Unit, onPickAvatar: () -> Unit) {
    // Keying on me.id resets both drafts when the account changes. With the same id, edits in
    // progress survive recomposition and recreation even if me carries newer values.
    val displayName = rememberSaveable(me.id) { mutableStateOf(me.displayName) }
    val bio = rememberSaveable(me.id) { mutableStateOf(me.bio) }
    Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        OutlinedTextField(displayName.value, { displayName.value = it }, Modifier.fillMaxWidth(), label = { Text("昵称") }, singleLine = true)
        OutlinedTextField(bio.value, { bio.value = it }, Modifier.fillMaxWidth(), label = { Text("个人简介") })
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.align(Alignment.End)) {
            OutlinedButton(onClick = onPickAvatar, enabled = !busy) { Text("更换头像") }
            // A blank name cannot be saved, but an empty bio can.
            Button(onClick = { onSave(displayName.value, bio.value) }, enabled = !busy && displayName.value.isNotBlank()) { Text("保存资料") }
        }
    }
}

/** What the "me" tab says of the account's verification. */
internal fun verificationText(verification: AccountVerification?): String {
    // VerificationSection passes null until the verification has been loaded, so null means
    // loading rather than unverified.
    if (verification == null) return "认证状态读取中"
    if (verification.type == "NONE") return "未认证"
    // Any type other than NONE and ENTERPRISE is labelled as personal verification.
    val type = if (verification.type == "ENTERPRISE") "企业认证" else "个人认证"
    // An unrecognised status is shown as the raw string.
    val status = when (verification.status) {
        "PENDING" -> "审核中"
        "APPROVED" -> "已通过"
        "REJECTED" -> "未通过"
        else -> verification.status
    }
    // Null parts and a blank review reason are dropped before joining with " · ". For example, an
    // approved personal verification with neither gives just 个人认证已通过.
    return listOfNotNull("$type$status", verification.enterpriseName, verification.reviewReason?.takeIf(String::isNotBlank)).joinToString(" · ")
}

/**
 * Personal verification (real name, phone and ID card number) and enterprise verification (name,
 * code and a photo of the business licence from the system picker).
 */
@Composable
internal fun VerificationSection(state: ProfileState, viewModel: ProfileViewModel) {
    val realName = rememberSaveable { mutableStateOf("") }
    val phone = rememberSaveable { mutableStateOf("") }
    val idCard = rememberSaveable { mutableStateOf("") }
    val enterpriseName = rememberSaveable { mutableStateOf("") }
    val enterpriseCode = rememberSaveable { mutableStateOf("") }
    // The licence Uri uses plain remember, so it is lost when the activity is recreated and must
    // be picked again.
    val license = remember { mutableStateOf<Uri?>(null) }
    // A cancelled pick returns null and keeps any licence chosen earlier.
    val licensePicker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri -> if (uri != null) license.value = uri }
    Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // takeIf turns the value into null until verificationLoaded is set, which shows the
        // loading text.
        Text(verificationText(state.verification.takeIf { state.verificationLoaded }), color = MaterialTheme.colorScheme.primary)
        Text("个人认证", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall)
        OutlinedTextField(realName.value, { realName.value = it }, Modifier.fillMaxWidth(), label = { Text("真实姓名") }, singleLine = true)
        OutlinedTextField(phone.value, { phone.value = it }, Modifier.fillMaxWidth(), label = { Text("手机号") }, singleLine = true)
        OutlinedTextField(idCard.value, { idCard.value = it }, Modifier.fillMaxWidth(), label = { Text("身份证号") }, singleLine = true)
        // Apart from the busy flag, the personal fields are sent without any check here, empty
        // ones included.
        Button(
            onClick = { viewModel.verifyPersonal(realName.value, phone.value, idCard.value) },
            enabled = !state.busy,
            modifier = Modifier.align(Alignment.End),
        ) { Text("提交个人认证") }
        HorizontalDivider(thickness = 0.5.dp, color = MaterialTheme.colorScheme.outlineVariant)
        Text("企业认证", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall)
        OutlinedTextField(enterpriseName.value, { enterpriseName.value = it }, Modifier.fillMaxWidth(), label = { Text("企业名称") }, singleLine = true)
        OutlinedTextField(enterpriseCode.value, { enterpriseCode.value = it }, Modifier.fillMaxWidth(), label = { Text("统一社会信用代码") }, singleLine = true)
        OutlinedButton(onClick = { licensePicker.launch(arrayOf("image/*")) }, modifier = Modifier.fillMaxWidth()) { LicenseButtonLabel(license)(this) }
        // The enabled flag and the let both require a licence, so verifyEnterprise never gets a
        // null Uri.
        Button(
            onClick = { license.value?.let { viewModel.verifyEnterprise(enterpriseName.value, enterpriseCode.value, it) } },
            enabled = !state.busy && license.value != null,
            modifier = Modifier.align(Alignment.End),
        ) { Text("提交企业认证") }
    }
}
