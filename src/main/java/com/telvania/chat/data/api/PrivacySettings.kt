/*
 * Holds privacy options as strings and flags; each visibility and policy string defaults to
 * "EVERYONE" and each flag to true.
 */
package com.telvania.chat.data.api

data class PrivacySettings(
    val friendRequestPolicy: String = "EVERYONE",
    val lastSeenVisibility: String = "EVERYONE",
    val avatarVisibility: String = "EVERYONE",
    val bioVisibility: String = "EVERYONE",
    val forwardedMessagesVisibility: String = "EVERYONE",
    val callsVisibility: String = "EVERYONE",
    val groupsVisibility: String = "EVERYONE",
    val allowStrangerMessages: Boolean = true,
    val discoverByUsername: Boolean = true,
    val discoverByDisplayName: Boolean = true,
    val defaultAutoDeleteAfterSeconds: Long? = null,
)
