package com.telvania.chat.ui.settings

/**
 * Ignores its argument and returns null for every item, including null.
 */
internal object NullLookup1 : (Any?) -> Nothing? {
    override fun invoke(p1: Any?) = null
}
