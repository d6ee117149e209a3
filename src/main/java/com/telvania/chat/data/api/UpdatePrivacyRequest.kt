/*
 * Partial privacy-settings update in which every field defaults to null, so a caller fills in only
 * the settings it names.
 */
package com.telvania.chat.data.api

import com.google.gson.annotations.JsonAdapter

@JsonAdapter(UpdatePrivacyRequestAdapter::class)
data class UpdatePrivacyRequest(
    val friendRequestPolicy: String? = null,
    val lastSeenVisibility: String? = null,
    val avatarVisibility: String? = null,
    val bioVisibility: String? = null,
    val forwardedMessagesVisibility: String? = null,
    val callsVisibility: String? = null,
    val groupsVisibility: String? = null,
    val allowStrangerMessages: Boolean? = null,
    val discoverByUsername: Boolean? = null,
    val discoverByDisplayName: Boolean? = null,
    val defaultAutoDeleteAfterSeconds: Long? = null,
    @Transient val includeDefaultAutoDelete: Boolean = false,
)
