package com.telvania.chat.data.repository

import com.telvania.chat.data.api.PrivacySettings

/**
 * Privacy update payload carrying the full settings object.
 */
internal data class PrivacyChangedPayload(
    val settings: PrivacySettings = PrivacySettings(),
)
