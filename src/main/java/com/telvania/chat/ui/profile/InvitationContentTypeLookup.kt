/*
 * Maps a list index to the content type of that item.
 */
package com.telvania.chat.ui.profile

internal class InvitationContentTypeLookup(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
