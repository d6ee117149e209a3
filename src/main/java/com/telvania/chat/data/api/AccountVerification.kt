/*
 * Holds one account verification record; type defaults to PERSONAL, status to PENDING, and
 * enterprise and review fields may be null.
 */
package com.telvania.chat.data.api

data class AccountVerification(
    val id: String = "",
    val type: String = "PERSONAL",
    val status: String = "PENDING",
    val enterpriseName: String? = null,
    val enterpriseCode: String? = null,
    val licenseFileName: String? = null,
    val reviewReason: String? = null,
    val submittedAt: String = "",
    val reviewedAt: String? = null,
)
