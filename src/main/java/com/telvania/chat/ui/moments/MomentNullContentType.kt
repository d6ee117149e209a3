/*
 * Takes any item, ignores it, and always returns null.
 */
package com.telvania.chat.ui.moments

// Default content type: every item shares the same (null) type.
object MomentNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
