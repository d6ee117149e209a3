/*
 * Key function that maps every item to null, whatever its value.
 */
package com.telvania.chat.ui.chat

object NullKeyFunction : Function1<Any?, Any?> {
    override fun invoke(item: Any?): Any? {
        return null
    }
}
