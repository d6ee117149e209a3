package com.telvania.chat.ui.settings

/**
 * Content type function that returns null for every item, whatever its value.
 */
object PrivacyItemsNullContentType : (Any?) -> Any? {
    override operator fun invoke(item: Any?): Any? = null
}
