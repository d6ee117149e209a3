package com.telvania.chat.data.api

// ── 认证 ──

data class LoginRequest(
    val username: String,
    val password: String,
    val deviceName: String = "Android"
)
