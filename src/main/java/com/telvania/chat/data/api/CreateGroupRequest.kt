package com.telvania.chat.data.api

// ---- Groups ----

data class CreateGroupRequest(
    val title: String,
    val memberIds: List<String>,
)
