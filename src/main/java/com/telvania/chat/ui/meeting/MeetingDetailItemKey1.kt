/*
 * Turns a per-item key function into a lookup by list index.
 */
package com.telvania.chat.ui.meeting

private class MeetingDetailItemKey1(val key: (Any?) -> Any?, val items: List<Any?>) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = key(items[index])
}
