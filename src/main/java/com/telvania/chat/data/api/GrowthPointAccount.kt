package com.telvania.chat.data.api

/** Current growth point account state. */
data class GrowthPointAccount(
    val balance: Int = 0,
    val lifetimeEarned: Int = 0,
    val updatedAt: String = ""
)
