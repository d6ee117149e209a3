package com.telvania.chat.ui.profile

import com.telvania.chat.data.api.AccountVerification
import com.telvania.chat.data.api.DeviceSession
import com.telvania.chat.data.api.LoginRecord

/**
 * State of the account surfaces: account security (devices / login records)
 * and verification status, plus an [error] and a one-shot [notice].
 */
data class ProfileState(
    // security — device sessions + login records
    val busy: Boolean = false,
    val devices: List<DeviceSession> = emptyList(),
    val loginRecords: List<LoginRecord> = emptyList(),
    val error: String? = null,
    val notice: String? = null,
    // verification — current status (see [verificationLoaded])
    val verification: AccountVerification? = null,
    /** true once the status fetch has landed. */
    val verificationLoaded: Boolean = false,
)
