/*
 * Returns null for every item, whatever the argument is.
 */
package com.telvania.chat.ui.settings

internal object ConversationNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?) = null
}
