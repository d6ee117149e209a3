package com.telvania.chat.ui.chat

/**
 * Returns null for every argument, ignoring the item.
 */
object NullKeyFunction : Function1<Any?, Any?> {
    override fun invoke(p1: Any?): Any? {
        return null
    }
}
