/*
 * Names the feature-flag keys; keys lists all four, and ClientConfigManager rejects any config
 * that lacks one of them.
 */
package com.telvania.chat.data.api

object ClientFeatures {
    const val ATTACHMENTS_UPLOAD = "attachments.upload"
    const val MOMENTS_INTERACT = "moments.interact"
    const val RED_PACKETS_CREATE = "redPackets.create"
    const val CALLS_CREATE = "calls.create"

    val keys = listOf(
        ATTACHMENTS_UPLOAD,
        MOMENTS_INTERACT,
        RED_PACKETS_CREATE,
        CALLS_CREATE,
    )
}
