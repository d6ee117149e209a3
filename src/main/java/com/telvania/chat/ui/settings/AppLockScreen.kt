/*
 * Renders the app-lock settings screen and sends PIN and biometric changes to AppLockManager,
 * whose state flow decides which controls appear. PIN entry lives in local Compose state. Each PIN
 * operation goes through one submit helper, which runs the suspending manager call, clears the
 * inputs on success and maps any other result to a message. A shared busy flag disables the inputs
 * while an operation or biometric action runs, and the error and notice texts at the bottom show
 * the last outcome.
 */
package com.telvania.chat.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.telvania.chat.security.AppLockManager
import com.telvania.chat.security.BiometricAuthResult
import com.telvania.chat.security.BiometricPurpose
import com.telvania.chat.security.PinOperationResult
import com.telvania.chat.security.PinRules
import kotlinx.coroutines.launch

@OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)
@Composable
fun AppLockScreen(
    appLockManager: AppLockManager,
    activity: FragmentActivity,
    onBack: () -> Unit
) {
    // The manager's state is collected with lifecycle awareness, so pinEnabled, biometricEnabled
    // and biometricUsable drive recomposition; this screen never assigns them itself.
    val state by appLockManager.state.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()
    var currentPin by remember { mutableStateOf("") }
    // newPin and confirmation are shared by the setup form and the change form, so the effect
    // below empties them when pinEnabled flips between the two.
    var newPin by remember { mutableStateOf("") }
    var confirmation by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var notice by remember { mutableStateOf<String?>(null) }

    // Clear all PIN inputs whenever the lock is switched on or off.
    LaunchedEffect(state.pinEnabled) {
        currentPin = ""
        newPin = ""
        confirmation = ""
    }

    // Only one operation is accepted at a time, and a call made while busy is dropped. busy, error
    // and notice are reset before the suspending operation runs in the composition's scope, and
    // busy is cleared after either outcome.
    fun submit(operation: suspend () -> PinOperationResult, successMessage: String) {
        if (busy) return
        scope.launch {
            busy = true
            error = null
            notice = null
            // Any result other than SUCCESS keeps the typed values so the user can correct them,
            // and message() supplies the error text.
            when (val result = operation()) {
                PinOperationResult.SUCCESS -> {
                    currentPin = ""
                    newPin = ""
                    confirmation = ""
                    notice = successMessage
                }
                else -> error = result.message()
            }
            busy = false
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("应用锁") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.Default.ArrowBack, contentDescription = "返回")
                    }
                }
            )
        }
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Text(
                text = "独立 6 位数字 PIN，与账号密码无关。应用进入后台或冷启动后需要重新解锁。",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium
            )

            // With no PIN set, only the setup form shows. Once a PIN is set, the biometric switch,
            // change form and disable button replace it.
            if (!state.pinEnabled) {
                PinField(
                    value = newPin,
                    onValueChange = { newPin = it },
                    label = "设置 6 位 PIN",
                    enabled = !busy
                )
                PinField(
                    value = confirmation,
                    onValueChange = { confirmation = it },
                    label = "再次输入 PIN",
                    enabled = !busy
                )
                // Stays disabled until PinRules accepts newPin and both entries match, so 123456
                // against 123457 cannot be submitted. enablePin receives both values and can still
                // return a failure code.
                Button(
                    onClick = {
                        submit(
                            operation = { appLockManager.enablePin(newPin, confirmation) },
                            successMessage = "应用锁已开启"
                        )
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !busy && PinRules.isValid(newPin) && newPin == confirmation
                ) { Text("开启应用锁") }
            } else {
                HorizontalDivider()
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text("生物识别解锁", fontWeight = FontWeight.SemiBold)
                        Text(
                            "使用强效生物识别；不可用时回退 PIN",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                    // checked follows the manager's biometricEnabled, so the switch moves only
                    // when the manager's state changes after the action, not on the tap itself.
                    Switch(
                        checked = state.biometricEnabled,
                        enabled = !busy,
                        onCheckedChange = { enabled ->
                            error = null
                            notice = null
                            if (enabled) {
                                busy = true
                                // Enabling requires a biometric prompt on the given activity. The
                                // callback clears busy and reports the outcome, and Cancelled
                                // leaves both messages empty.
                                appLockManager.authenticateBiometric(activity, BiometricPurpose.ENABLE) { result ->
                                    busy = false
                                    when (result) {
                                        BiometricAuthResult.Success -> notice = "生物识别已开启"
                                        BiometricAuthResult.Cancelled -> Unit
                                        is BiometricAuthResult.Failure -> error = result.message
                                    }
                                }
                            } else scope.launch {
                                // Disabling needs no prompt. The suspending call runs in the
                                // screen's scope, and the notice appears after it returns.
                                busy = true
                                appLockManager.disableBiometric()
                                busy = false
                                notice = "生物识别已关闭"
                            }
                        }
                    )
                }
                // Biometrics can stay switched on while the device cannot use them, and this text
                // tells the user that PIN unlock still works.
                if (state.biometricEnabled && !state.biometricUsable) {
                    Text(
                        "当前生物识别不可用，PIN 解锁仍然有效。",
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall
                    )
                }

                HorizontalDivider()
                Text("验证当前 PIN", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
                // The arguments are passed positionally in PinField's order: value, onValueChange,
                // label, enabled.
                PinField(currentPin, { currentPin = it }, "当前 PIN", !busy)
                PinField(newPin, { newPin = it }, "新的 6 位 PIN", !busy)
                PinField(confirmation, { confirmation = it }, "再次输入新 PIN", !busy)
                // Changing the PIN requires a valid current PIN plus a valid, matching new pair.
                // Disabling, below, requires only a valid current PIN.
                Button(
                    onClick = {
                        submit(
                            operation = { appLockManager.changePin(currentPin, newPin, confirmation) },
                            successMessage = "PIN 已修改"
                        )
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !busy && PinRules.isValid(currentPin) &&
                        PinRules.isValid(newPin) && newPin == confirmation
                ) { Text("修改 PIN") }

                OutlinedButton(
                    onClick = {
                        submit(
                            operation = { appLockManager.disablePin(currentPin) },
                            successMessage = "应用锁已关闭"
                        )
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !busy && PinRules.isValid(currentPin)
                ) { Text("关闭应用锁") }
            }

            // The spinner, error and notice sit after both branches, so they show in either mode.
            if (busy) {
                CircularProgressIndicator(modifier = Modifier.align(Alignment.CenterHorizontally))
            }
            error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            notice?.let { Text(it, color = MaterialTheme.colorScheme.primary) }
        }
    }
}

/**
 * Used for every PIN input on this screen. It masks the text with PasswordVisualTransformation and
 * requests a numeric password keyboard.
 */
@Composable
internal fun PinField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    enabled: Boolean
) {
    OutlinedTextField(
        value = value,
        // Accept at most six characters, digits only.
        onValueChange = { candidate ->
            if (candidate.length <= 6 && candidate.all { it in '0'..'9' }) {
                onValueChange(candidate)
            }
        },
        modifier = Modifier.fillMaxWidth(),
        label = { Text(label) },
        singleLine = true,
        visualTransformation = PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
        enabled = enabled
    )
}

/**
 * Maps each result code to the text shown in the error line. The when has no else branch, so a new
 * PinOperationResult value needs a branch here before this compiles.
 */
private fun PinOperationResult.message(): String = when (this) {
    PinOperationResult.INVALID_PIN -> "PIN 必须为 6 位数字"
    PinOperationResult.PIN_MISMATCH -> "两次输入的 PIN 不一致"
    PinOperationResult.INCORRECT_CURRENT_PIN -> "当前 PIN 不正确"
    PinOperationResult.PIN_NOT_SET -> "尚未设置应用锁 PIN"
    PinOperationResult.PIN_ALREADY_SET -> "已设置 PIN，请先验证当前 PIN 再修改"
    // SUCCESS maps to an empty string only to keep the when exhaustive, because submit handles
    // SUCCESS before message() is ever called.
    PinOperationResult.SUCCESS -> ""
}
