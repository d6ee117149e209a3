/*
 * A delivery signal whose `action` defaults to "message.delivered"; `messageId` must be given, and
 * `data` optionally carries an acknowledgement.
 */
package com.telvania.chat.data.api

data class MessageDeliveredSignal(
    val action: String = "message.delivered",
    val messageId: String,
    val data: MessageDeliveredAck? = null
)
