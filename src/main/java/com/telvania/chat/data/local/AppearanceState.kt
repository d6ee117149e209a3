/*
 * Resolved appearance settings for one user. backgroundFor returns a conversation's override when
 * one exists, otherwise the global background.
 */
package com.telvania.chat.data.local

data class AppearanceState(
    val userId: String? = null,
    val themeMode: AppearanceThemeMode = AppearanceThemeMode.SYSTEM,
    val palette: AppearancePalette = AppearancePalette.INDIGO,
    val globalBackground: BackgroundSelection = BackgroundSelection(),
    val conversationOverrides: Map<String, BackgroundSelection> = emptyMap(),
) {
    fun backgroundFor(conversationId: String): BackgroundSelection =
        conversationOverrides[conversationId] ?: globalBackground
}
