/*
 * Carries a single message id for a delivery-acknowledgement event; the id defaults to empty.
 */
package com.telvania.chat.data.api

data class MessageDeliveredAckEvent(
    val messageId: String = ""
)
