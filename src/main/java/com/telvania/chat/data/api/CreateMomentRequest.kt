/*
 * Text and attachmentIds are nullable without defaults, so each must be passed explicitly.
 */
package com.telvania.chat.data.api

data class CreateMomentRequest(
    val text: String?,
    val attachmentIds: List<String>?
)
