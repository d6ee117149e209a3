/*
 * Sends an auto-delete mode string; seconds is optional and defaults to null.
 */
package com.telvania.chat.data.api

data class AutoDeleteRequest(
    val mode: String,
    val seconds: Long? = null,
)
