/*
 * User record that gives every field a default, with role USER and status ACTIVE.
 */
package com.telvania.chat.data.api

data class User(
  val id: String = "",
  val username: String = "",
  val displayName: String = "",
  val bio: String = "",
  val avatarUrl: String? = null,
  val role: String = "USER",
  val status: String = "ACTIVE",
  val createdAt: String = "",
  val redPacketCustomDisplayAmountEnabled: Boolean = false,
  val verificationType: String? = null,
  val verifiedEnterpriseName: String? = null,
  val publicId: String = "",
  val phone: String? = null
) {
  /**
   * Uses publicId unless it is blank, then falls back to username. For example, a publicId of " "
   * gives the username.
   */
  val displayUserId: String
    get() = publicId.ifBlank { username }
}
