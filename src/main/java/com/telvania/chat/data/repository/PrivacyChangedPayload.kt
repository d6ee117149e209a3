package com.telvania.chat.data.repository

import com.telvania.chat.data.api.PrivacySettings

/**
 * Privacy update payload carrying the full settings object.
 */
private data class PrivacyChangedPayload(
    val settings: PrivacySettings = PrivacySettings(),
)
