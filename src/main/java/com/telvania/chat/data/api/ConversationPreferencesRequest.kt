/*
 * Carries optional preference flags, where null means no value was given.
 */
package com.telvania.chat.data.api

data class ConversationPreferencesRequest(
    val pinned: Boolean? = null,
    val doNotDisturb: Boolean? = null,
    val hidden: Boolean? = null,
    val archived: Boolean? = null,
)
