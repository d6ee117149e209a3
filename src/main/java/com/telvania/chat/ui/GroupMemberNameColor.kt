package com.telvania.chat.ui

import androidx.compose.ui.graphics.Color

/**
 * The colour of a group member's name and role label: the owner's and the administrators' stand
 * out; any other role keeps the text's own colour.
 */
fun groupMemberNameColor(role: String): Color = when (role) {
    "OWNER" -> Color(0xFFB26A00)
    "ADMIN" -> Color(0xFF1565C0)
    else -> Color.Unspecified
}
