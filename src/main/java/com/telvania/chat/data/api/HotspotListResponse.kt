/*
 * Response carrying MessageHotspot items, a window length in seconds and a generation timestamp;
 * every field defaults to empty or zero.
 */
package com.telvania.chat.data.api

data class HotspotListResponse(
    val items: List<MessageHotspot> = emptyList(),
    val windowSeconds: Long = 0L,
    val generatedAt: String = ""
)
