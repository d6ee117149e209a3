/*
 * Holds a bank card's masked details, and every field has a default, so it can be built with no
 * arguments.
 */
package com.telvania.chat.data.api

data class WalletBankCard(
    val bankName: String = "",
    val branchName: String? = null,
    val holderNameMasked: String = "",
    val cardNumberMasked: String = "",
    val lastFour: String = "",
    val updatedAt: String = ""
)
