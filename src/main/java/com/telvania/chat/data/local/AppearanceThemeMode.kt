/*
 * Theme choices. SYSTEM applies when nothing valid is stored.
 */
package com.telvania.chat.data.local

enum class AppearanceThemeMode {
    SYSTEM,
    LIGHT,
    DARK,
}
