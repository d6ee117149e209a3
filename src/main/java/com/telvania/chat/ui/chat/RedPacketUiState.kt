/*
 * Holds red packet screen state: conversation type and dissolved flag, in-progress flags for
 * create, details and claim requests, the loaded results, and error or notice text.
 */
package com.telvania.chat.ui.chat

import com.telvania.chat.data.api.RedPacketClaim
import com.telvania.chat.data.api.RedPacketDetails

data class RedPacketUiState(
    val conversationType: String? = null,
    val dissolved: Boolean = false,
    val creating: Boolean = false,
    val loadingDetails: Boolean = false,
    val claiming: Boolean = false,
    val details: RedPacketDetails? = null,
    val claim: RedPacketClaim? = null,
    val error: String? = null,
    val notice: String? = null
)
