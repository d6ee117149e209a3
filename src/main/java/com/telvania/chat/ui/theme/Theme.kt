/*
 * Wraps content in a MaterialTheme whose color scheme comes from a light or dark decision and a
 * palette, and keeps the system bar icons in step with that decision. YsmTheme first resolves the
 * mode, where SYSTEM follows the device setting. It then picks a scheme from lightColors or
 * darkColors and, after composition, updates the insets controller of the hosting Activity's
 * window. The top-level colors fill most of the INDIGO light scheme and supply the TEAL light
 * scheme's secondary color.
 */
package com.telvania.chat.ui.theme

import android.app.Activity
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat
import com.telvania.chat.data.local.AppearancePalette
import com.telvania.chat.data.local.AppearanceThemeMode

val Indigo: Color = Color(0xFF3659D9)
val Teal: Color = Color(0xFF14A39A)
val Ink: Color = Color(0xFF172033)
val Mist: Color = Color(0xFFF5F7FC)

@Composable
fun YsmTheme(
    mode: AppearanceThemeMode = AppearanceThemeMode.SYSTEM,
    palette: AppearancePalette = AppearancePalette.INDIGO,
    content: @Composable () -> Unit,
) {
    val darkTheme = when (mode) {
        AppearanceThemeMode.SYSTEM -> isSystemInDarkTheme()
        AppearanceThemeMode.LIGHT -> false
        AppearanceThemeMode.DARK -> true
    }

    val colorScheme = if (darkTheme) darkColors(palette) else lightColors(palette)
    // 系统栏图标颜色与浅/深主题对齐
    val view = LocalView.current
    // Preview and edit mode have no Activity window to style, so this step is skipped there.
    if (!view.isInEditMode) {
        // SideEffect runs after each successful composition, so the bar settings are applied again
        // whenever darkTheme changes.
        SideEffect {
            (view.context as? Activity)?.window?.let { window ->
                val ctl = WindowCompat.getInsetsController(window, window.decorView)
                // A light appearance means dark icons. For example, mode DARK gives darkTheme
                // true, which sets both flags to false, so the icons are light over the dark bars.
                ctl.isAppearanceLightStatusBars = !darkTheme
                ctl.isAppearanceLightNavigationBars = !darkTheme
            }
        }
    }
    MaterialTheme(colorScheme = colorScheme, content = content)
}

/**
 * Each light scheme sets its on-colors, surfaceVariant and outline explicitly, and every other
 * role keeps the lightColorScheme default.
 */
private fun lightColors(palette: AppearancePalette): ColorScheme = when (palette) {
    AppearancePalette.INDIGO -> lightColorScheme(primary = Indigo, onPrimary = Color.White, secondary = Teal, background = Mist, onBackground = Ink, surface = Color.White, onSurface = Ink, surfaceVariant = Color(0xFFEEF1F8), outline = Color(0xFFDDE2ED))
    AppearancePalette.TEAL -> lightColorScheme(primary = Color(0xFF087F73), onPrimary = Color.White, secondary = Indigo, background = Color(0xFFF2F8F6), onBackground = Color(0xFF102A27), surface = Color.White, onSurface = Color(0xFF102A27), surfaceVariant = Color(0xFFE2EFEB), outline = Color(0xFFC9DDD7))
    AppearancePalette.AMBER -> lightColorScheme(primary = Color(0xFF9A4D00), onPrimary = Color.White, secondary = Color(0xFF626200), background = Color(0xFFFFF8F0), onBackground = Color(0xFF2D2116), surface = Color.White, onSurface = Color(0xFF2D2116), surfaceVariant = Color(0xFFF5E9DA), outline = Color(0xFFE7D7C3))
}

/**
 * The dark schemes set only primary, secondary, background and surface, so onPrimary, outline and
 * the remaining roles come from the darkColorScheme defaults.
 */
private fun darkColors(palette: AppearancePalette): ColorScheme = when (palette) {
    AppearancePalette.INDIGO -> darkColorScheme(primary = Color(0xFF9EB4FF), secondary = Color(0xFF66D9D0), background = Color(0xFF111522), surface = Color(0xFF191F2E))
    AppearancePalette.TEAL -> darkColorScheme(primary = Color(0xFF73D8C8), secondary = Color(0xFFA8B9FF), background = Color(0xFF0D1917), surface = Color(0xFF152421))
    AppearancePalette.AMBER -> darkColorScheme(primary = Color(0xFFFFB86B), secondary = Color(0xFFD5D56A), background = Color(0xFF1C150E), surface = Color(0xFF292016))
}
