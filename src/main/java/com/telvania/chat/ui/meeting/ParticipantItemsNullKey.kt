/*
 * Function object that ignores its argument and always returns null.
 */
package com.telvania.chat.ui.meeting

object ParticipantItemsNullKey : (Any?) -> Void? {
    override fun invoke(item: Any?): Void? = null
}
