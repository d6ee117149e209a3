package com.telvania.chat.data.api

/** One STUN or TURN server entry in an [IceConfig]. */
data class IceServerConfig(
    val urls: List<String> = emptyList(),
    val username: String? = null,
    val credential: String? = null
)
