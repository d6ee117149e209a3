package com.telvania.chat.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.telvania.chat.data.api.PublicUser

/**
 * A small tag in front of a verified user's name: "企业认证" with the enterprise's name, or "个人认证".
 * An unverified user (no type) gets nothing.
 */
@Composable
fun VerificationBadge(type: String?, enterpriseName: String?, modifier: Modifier = Modifier) {
    if (type.isNullOrBlank()) return
    val enterprise = type == "ENTERPRISE"
    val label = if (enterprise) "企业认证" + enterpriseName?.takeIf { it.isNotBlank() }?.let { " · $it" }.orEmpty() else "个人认证"
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(4.dp),
        color = if (enterprise) Color(0xFF1F6FEB) else Color(0xFFE3A008),
        contentColor = Color.White,
    ) {
        Text(
            label,
            modifier = Modifier.padding(horizontal = 4.dp),
            style = MaterialTheme.typography.labelSmall,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * A user's presence as a subtitle: "在线", or when they were last seen; null when the server told
 * neither.
 */
fun presenceText(user: PublicUser): String? = when {
    user.online == true -> "在线"
    !user.lastSeenAt.isNullOrBlank() -> "最近在线 ${formatTime(user.lastSeenAt)}"
    else -> null
}
