package com.telvania.chat.data.api

/** ICE configuration: servers and transport policy. */
data class IceConfig(
    val iceServers: List<IceServerConfig> = emptyList(),
    val iceTransportPolicy: String = "all"
)
