/*
 * Draws a circular avatar: a Box clipped to a circle holds the initial letter, and when a URL is
 * given an image is layered over it at full size.
 */
package com.telvania.chat.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.telvania.chat.data.repository.attachmentUrl

/**
 * A round avatar: the first character of [name] on the primary container colour, covered by the
 * image at [url] (absolute, or a path under the current API base) once it loads.
 */
@Composable
fun Avatar(name: String, size: Dp = 40.dp, url: String? = null, modifier: Modifier = Modifier) {
    Box(
        modifier = modifier
            .size(size)
            .clip(CircleShape)
            .background(MaterialTheme.colorScheme.primaryContainer),
        contentAlignment = Alignment.Center,
    ) {
        // A blank or whitespace-only name shows "?". The letter is sized at 0.4 of the avatar, so
        // a 40.dp avatar gets a 16.sp letter.
        Text(
            name.trim().take(1).ifEmpty { "?" },
            color = MaterialTheme.colorScheme.onPrimaryContainer,
            fontSize = (size.value * 0.4f).sp,
            fontWeight = FontWeight.SemiBold,
        )
        // With a null or blank URL only the letter is drawn.
        if (!url.isNullOrBlank()) {
            // Filling the parent and cropping makes the image cover the whole circle, hiding the
            // letter once it has loaded.
            AsyncImage(
                model = attachmentUrl(url),
                contentDescription = name,
                contentScale = ContentScale.Crop,
                modifier = Modifier.matchParentSize(),
            )
        }
    }
}
