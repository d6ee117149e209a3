/*
 * Turns a per-item content-type function into a lookup by list index.
 */
package com.telvania.chat.ui.meeting

private class MeetingDetailItemType1(val contentType: (Any?) -> Any?, val items: List<Any?>) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
