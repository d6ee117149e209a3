/*
 * Carries holder, card number, bank, optional branch and password; only branchName accepts null.
 */
package com.telvania.chat.data.api

data class BindBankCardRequest(
    val holderName: String,
    val cardNumber: String,
    val bankName: String,
    val branchName: String?,
    val password: String,
)
