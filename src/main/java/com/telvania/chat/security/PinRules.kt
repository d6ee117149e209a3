/*
 * A valid PIN is exactly six ASCII digits, so "12a456" and "12345" both fail.
 */
package com.telvania.chat.security

internal object PinRules {
    fun isValid(pin: String): Boolean = pin.length == 6 && pin.all { it in '0'..'9' }
}
