/*
 * Immutable state for the privacy and security settings screen, combining privacy settings,
 * blocked users, security status, user search results and any two-factor setup data with loading
 * and busy flags and optional error and notice text.
 */
package com.telvania.chat.ui.settings

import com.telvania.chat.data.api.BlockedUser
import com.telvania.chat.data.api.PrivacySettings
import com.telvania.chat.data.api.PublicUser
import com.telvania.chat.data.api.SecurityStatus
import com.telvania.chat.data.api.TwoFactorSetupResponse

data class PrivacySecurityState(
    val loading: Boolean = false,
    val busy: Boolean = false,
    val privacy: PrivacySettings = PrivacySettings(),
    val blocks: List<BlockedUser> = emptyList(),
    val security: SecurityStatus = SecurityStatus(),
    val searchResults: List<PublicUser> = emptyList(),
    val searched: Boolean = false,
    val setup: TwoFactorSetupResponse? = null,
    val error: String? = null,
    val notice: String? = null
)
