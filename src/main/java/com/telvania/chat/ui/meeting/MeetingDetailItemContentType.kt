/*
 * Looks up items[index] and returns the contentType function's result for that item.
 */
package com.telvania.chat.ui.meeting

private class MeetingDetailItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
