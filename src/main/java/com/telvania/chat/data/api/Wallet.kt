/*
 * Wallet snapshot that stores cent amounts as strings and defaults to CNY and zero.
 */
package com.telvania.chat.data.api

data class Wallet(
  val currency: String = "CNY",
  val availableCents: String = "0",
  val frozenCents: String = "0",
  val bankCard: WalletBankCard? = null,
  val updatedAt: String = ""
)
