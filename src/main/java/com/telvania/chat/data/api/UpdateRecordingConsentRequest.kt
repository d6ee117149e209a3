/*
 * Request body holding a single, required consent status string.
 */
package com.telvania.chat.data.api

data class UpdateRecordingConsentRequest(
  val status: String
)
