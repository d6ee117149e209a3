/*
 * Accent palettes. INDIGO applies when nothing is stored or the stored name is unknown.
 */
package com.telvania.chat.data.local

enum class AppearancePalette {
    INDIGO,
    TEAL,
    AMBER,
}
