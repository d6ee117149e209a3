package com.telvania.chat.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.telvania.chat.security.AppLockManager
import com.telvania.chat.security.BiometricAuthResult
import com.telvania.chat.security.BiometricPurpose
import com.telvania.chat.security.PinRules
import kotlinx.coroutines.launch

/**
 * Covers the whole app until the lock state is loaded and, while it is locked, until the PIN or a
 * biometric prompt unlocks it.
 */
@Composable
fun AppLockGate(
    manager: AppLockManager,
    activity: FragmentActivity,
) {
    val state by manager.state.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()
    var pin by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    Surface(modifier = Modifier.fillMaxSize()) {
        Column(
            modifier = Modifier.padding(32.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            if (!state.isReady) {
                CircularProgressIndicator()
                return@Column
            }
            Text("应用已锁定", style = MaterialTheme.typography.headlineSmall)
            PinField(pin, { pin = it; error = null }, "输入 6 位 PIN", !busy)
            Button(
                onClick = {
                    scope.launch {
                        busy = true
                        if (!manager.unlockWithPin(pin)) error = "PIN 不正确"
                        pin = ""
                        busy = false
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy && PinRules.isValid(pin),
            ) { Text("解锁") }
            if (state.biometricEnabled && state.biometricUsable) {
                OutlinedButton(
                    onClick = {
                        busy = true
                        error = null
                        manager.authenticateBiometric(activity, BiometricPurpose.UNLOCK) { result ->
                            busy = false
                            if (result is BiometricAuthResult.Failure) error = result.message
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !busy,
                ) { Text("使用生物识别解锁") }
            }
            error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        }
    }
}
