/*
 * Pairs a public user with the contact's creation timestamp string.
 */
package com.telvania.chat.data.api

data class Contact(
    val user: PublicUser = PublicUser(),
    val createdAt: String = "",
)
