/*
 * Describes a wallet change: a reason string plus optional withdrawal or red packet ids.
 */
package com.telvania.chat.data.api

data class WalletChangedEvent(
    val reason: String = "",
    val withdrawalId: String? = null,
    val redPacketId: String? = null
)
