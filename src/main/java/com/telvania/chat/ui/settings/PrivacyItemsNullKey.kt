package com.telvania.chat.ui.settings

/**
 * Key function that returns null for every item, whatever its value.
 */
object PrivacyItemsNullKey : (Any?) -> Any? {
    override operator fun invoke(item: Any?): Any? = null
}
