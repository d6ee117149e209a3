/*
 * Report payload pairing a category with a free-text description.
 */
package com.telvania.chat.data.api

data class ReportMessageRequest(val category: String, val description: String)
