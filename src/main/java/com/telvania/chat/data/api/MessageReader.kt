/*
 * Pairs a user with the last sequence number they read, which defaults to zero.
 */
package com.telvania.chat.data.api

data class MessageReader(
    val user: PublicUser = PublicUser(),
    val lastReadSeq: Long = 0,
)
