/*
 * Describes a system notice with its text, publisher and timestamps.
 */
package com.telvania.chat.data.api

data class SystemNotice(
    val id: String = "",
    val type: String = "NOTIFICATION",
    val status: String = "PUBLISHED",
    val title: String = "",
    val body: String = "",
    val publisher: PublicUser? = null,
    val publishedAt: String = "",
    val withdrawnAt: String? = null,
    val createdAt: String = "",
    val updatedAt: String = ""
) {
    /**
     * True when the status is WITHDRAWN or a withdrawal time is set, even if the status still
     * reads PUBLISHED.
     */
    val withdrawn: Boolean get() = status == "WITHDRAWN" || withdrawnAt != null
}
