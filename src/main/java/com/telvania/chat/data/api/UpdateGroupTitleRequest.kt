package com.telvania.chat.data.api

/**
 * The new title of a group.
 */
data class UpdateGroupTitleRequest(val title: String)
