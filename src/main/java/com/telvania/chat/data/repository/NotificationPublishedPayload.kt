/*
 * Published notification payload; processEnvelope shows its id, title and body.
 */
package com.telvania.chat.data.repository

internal data class NotificationPublishedPayload(
    val notificationId: String = "",
    val title: String = "",
    val body: String = "",
    val publishedAt: String = ""
)
