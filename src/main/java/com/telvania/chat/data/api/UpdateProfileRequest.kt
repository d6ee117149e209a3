/*
 * Profile update body in which both fields are optional and default to null.
 */
package com.telvania.chat.data.api

data class UpdateProfileRequest(
  val displayName: String? = null,
  val bio: String? = null
)
