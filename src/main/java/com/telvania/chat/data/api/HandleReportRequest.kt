/*
 * Request body pairing a status for a report with an optional reason that defaults to null.
 */
package com.telvania.chat.data.api

data class HandleReportRequest(
    val status: String,
    val reason: String? = null
)
