/*
 * Draws a chat backdrop from a BackgroundSelection. A gradient brush always fills the box, and a
 * custom image with a translucent scrim is layered on top of it only for a CUSTOM selection that
 * has a file. backgroundBrush maps three built-in names to fixed gradients and falls back to a
 * flat gradient in the theme background color, so a CUSTOM image that fails to load still sits
 * over a plain themed fill. onError is passed straight through to the image loader.
 */
package com.telvania.chat.ui.theme

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import coil.compose.AsyncImage
import com.telvania.chat.data.local.BackgroundKind
import com.telvania.chat.data.local.BackgroundSelection

@Composable
fun ChatBackground(
    selection: BackgroundSelection,
    modifier: Modifier = Modifier,
    onError: () -> Unit = {},
) {
    Box(
        modifier = modifier.background(backgroundBrush(selection)),
        contentAlignment = Alignment.TopStart,
    ) {
        // Both checks are needed: a CUSTOM selection whose file is null draws no image and no
        // scrim, and shows only the fallback fill.
        if (selection.kind == BackgroundKind.CUSTOM && selection.file != null) {
            AsyncImage(
                model = selection.file,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
                onError = { onError() },
            )
            // Translucent scrim so content stays readable over the custom image
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(MaterialTheme.colorScheme.background.copy(alpha = 0.28f)),
            )
        }
    }
}

@Composable
private fun backgroundBrush(selection: BackgroundSelection): Brush = when {
    // Names are compared as exact, case-sensitive strings, so a BUILTIN value such as "ocean" or
    // any other name falls through to the themed fill.
    selection.kind == BackgroundKind.BUILTIN && selection.value == "OCEAN" -> Brush.linearGradient(
        listOf(
            Color(0xFFDDF4F2),
            Color(0xFFE8EEFF),
            Color(0xFFF7FAFD),
        ),
    )
    selection.kind == BackgroundKind.BUILTIN && selection.value == "SUNSET" -> Brush.verticalGradient(
        listOf(
            Color(0xFFFFE5D4),
            Color(0xFFF8E7F0),
            Color(0xFFE8EDFF),
        ),
    )
    // Any kind other than BUILTIN, including CUSTOM, also reaches the final branch.
    selection.kind == BackgroundKind.BUILTIN && selection.value == "MIST" -> Brush.linearGradient(
        listOf(
            Color(0xFFF4F7FC),
            Color(0xFFE9F3F0),
            Color(0xFFF8F6F1),
        ),
    )
    else -> Brush.verticalGradient(
        listOf(
            MaterialTheme.colorScheme.background,
            MaterialTheme.colorScheme.background,
        ),
    )
}
