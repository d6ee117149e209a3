/*
 * Renders the sign-in, registration and two-factor steps from the view model's state and sends the
 * user's input back to it. The form fields live here in saveable state, while the mode, the busy
 * flag, the challenge and the error come from the view model. When state holds a challenge, the
 * code entry replaces the form. Every input and button is disabled while a request is busy.
 */
package com.telvania.chat.ui.auth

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
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

/**
 * Sign-in and registration, then the six-digit code when the account has two-factor on. In the
 * add-account mode the form starts empty and offers a way back; otherwise it is prefilled with the
 * remembered credentials, and an invite code opens the registration form with it filled in.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AuthScreen(
    viewModel: AuthViewModel,
    referralCode: String = "",
    isAddingAccount: Boolean = false,
    onNavigateBack: () -> Unit = {},
) {
    // Collection follows the lifecycle, so state updates are only gathered while the screen is at
    // least started.
    val state by viewModel.state.collectAsStateWithLifecycle()
    // Keyed on the mode, so add-account mode never reads the stored credentials, and they are read
    // again only if the mode changes.
    val remembered = remember(isAddingAccount) { if (isAddingAccount) null else viewModel.rememberedCredentials() }
    // The stored values only seed the fields when they are first created. After that, the saved
    // edits win, including across configuration changes.
    var account by rememberSaveable { mutableStateOf(remembered?.username.orEmpty()) }
    var password by rememberSaveable { mutableStateOf(remembered?.password.orEmpty()) }
    // The box starts checked only when credentials were remembered, so an empty form starts
    // unchecked.
    var rememberPassword by rememberSaveable { mutableStateOf(remembered != null) }
    // Keyed on the incoming code: a different invite code replaces whatever the user typed in the
    // field.
    var referral by rememberSaveable(referralCode) { mutableStateOf(referralCode) }
    var code by rememberSaveable { mutableStateOf("") }

    // Runs on first composition and again for each new invite code. toggleMode flips the mode, so
    // it is called only when the screen is not already registering.
    LaunchedEffect(referralCode) {
        if (referralCode.isNotEmpty() && !state.register) viewModel.toggleMode()
    }

    Scaffold(
        topBar = {
            if (isAddingAccount) {
                TopAppBar(
                    title = { Text("添加账号") },
                    navigationIcon = {
                        IconButton(onClick = onNavigateBack) {
                            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回")
                        }
                    },
                )
            }
        },
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            val challenge = state.challenge
            // A pending challenge means the password step passed and a second factor is needed.
            if (challenge != null) {
                Text("二次验证", style = MaterialTheme.typography.headlineSmall)
                Text(
                    "请输入身份验证器中的 6 位验证码",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // The filter rejects the whole edit unless the result is at most six ASCII digits.
                // Pasting "1234567" leaves the old value, and typing "a" after "12" keeps "12".
                OutlinedTextField(
                    value = code,
                    onValueChange = { candidate ->
                        if (candidate.length <= 6 && candidate.all { it in '0'..'9' }) code = candidate
                    },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("验证码") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                    enabled = !state.busy,
                )
                // The code is sent as it stands, so fewer than six digits can be submitted.
                Button(
                    onClick = { viewModel.verifyTwoFactor(code) },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !state.busy,
                ) { Text("验证") }
                // Clearing the code first means a later challenge starts with an empty field,
                // while account and password keep their values.
                TextButton(
                    onClick = {
                        code = ""
                        viewModel.backToCredentials()
                    },
                    enabled = !state.busy,
                ) { Text("返回登录") }
            } else {
                // The heading, the account label, the keyboard type and the button text all follow
                // state.register.
                Text(if (state.register) "注册" else "登录", style = MaterialTheme.typography.headlineSmall)
                // Each edit clears the shown error, so a failed attempt's message goes away as
                // soon as the user types.
                OutlinedTextField(
                    value = account,
                    onValueChange = {
                        account = it
                        viewModel.clearError()
                    },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(if (state.register) "手机号" else "手机号、用户ID或用户名") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(
                        keyboardType = if (state.register) KeyboardType.Phone else KeyboardType.Text,
                    ),
                    enabled = !state.busy,
                )
                OutlinedTextField(
                    value = password,
                    onValueChange = {
                        password = it
                        viewModel.clearError()
                    },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("密码") },
                    singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                    enabled = !state.busy,
                )
                // Registration offers the invite field, and sign-in offers the remember-password
                // box in its place.
                if (state.register) {
                    OutlinedTextField(
                        value = referral,
                        onValueChange = { referral = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("邀请码（选填）") },
                        singleLine = true,
                        enabled = !state.busy,
                    )
                } else {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(
                            checked = rememberPassword,
                            onCheckedChange = { rememberPassword = it },
                            enabled = !state.busy,
                        )
                        Text("记住密码")
                    }
                }
                // The invite code is sent only in registration mode and is null otherwise.
                // rememberPassword is passed in both modes.
                Button(
                    onClick = {
                        viewModel.submit(
                            account = account,
                            password = password,
                            rememberPassword = rememberPassword,
                            referralCode = referral.takeIf { state.register },
                        )
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !state.busy,
                ) { Text(if (state.register) "注册" else "登录") }
                // Switching mode keeps the typed account and password.
                TextButton(onClick = viewModel::toggleMode, enabled = !state.busy) {
                    Text(if (state.register) "已有账号？去登录" else "没有账号？去注册")
                }
            }
            // The spinner sits below whichever step is showing.
            if (state.busy) {
                CircularProgressIndicator(modifier = Modifier.align(Alignment.CenterHorizontally))
            }
            // An error from the view model shows under both the form and the code step.
            state.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        }
    }
}
