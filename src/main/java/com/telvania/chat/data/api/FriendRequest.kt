/*
 * Describes a friend request between a sender and a receiver; status defaults to PENDING and
 * respondedAt stays null unless given.
 */
package com.telvania.chat.data.api

data class FriendRequest(
    val id: String = "",
    val sender: PublicUser = PublicUser(),
    val receiver: PublicUser = PublicUser(),
    val status: String = "PENDING",
    val createdAt: String = "",
    val respondedAt: String? = null
)
