/*
 * Carries a single message id for a delivery acknowledgement; the id defaults to empty.
 */
package com.telvania.chat.data.api

data class MessageDeliveredAck(
    val messageId: String = ""
)
