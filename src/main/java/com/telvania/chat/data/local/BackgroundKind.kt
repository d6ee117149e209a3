/*
 * Background sources: the plain default, a named built-in, or an imported file.
 */
package com.telvania.chat.data.local

enum class BackgroundKind {
    DEFAULT,
    BUILTIN,
    CUSTOM,
}
