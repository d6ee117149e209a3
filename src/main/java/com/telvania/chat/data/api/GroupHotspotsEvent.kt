/*
 * Names a conversation and the time its hotspots data was generated.
 */
package com.telvania.chat.data.api

data class GroupHotspotsEvent(
    val conversationId: String = "",
    val generatedAt: String = "",
)
