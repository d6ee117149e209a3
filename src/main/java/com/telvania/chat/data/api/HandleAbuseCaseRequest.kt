/*
 * Request body pairing a status for an abuse case with an optional reason that defaults to null.
 */
package com.telvania.chat.data.api

data class HandleAbuseCaseRequest(
    val status: String,
    val reason: String? = null
)
