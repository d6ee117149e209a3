/*
 * Bundles real name, phone and ID card number; no field has a default.
 */
package com.telvania.chat.data.api

data class PersonalVerificationRequest(
    val realName: String,
    val phoneNumber: String,
    val idCardNumber: String,
)
