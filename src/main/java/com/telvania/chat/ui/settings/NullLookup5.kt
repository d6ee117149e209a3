package com.telvania.chat.ui.settings

internal object NullLookup5 : (Any?) -> Nothing? {
    /**
     * Ignores its argument and returns null for every item, including null.
     */
    override fun invoke(p1: Any?) = null
}
