/*
 * Withdrawal request body: amount in cents as a string, password and idempotency key.
 */
package com.telvania.chat.data.api

data class CreateWithdrawalRequest(
    val amountCents: String,          // 提现金额(分)
    val password: String,
    val idempotencyKey: String
)
