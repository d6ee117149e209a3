/*
 * Content-type function that returns null for every item it is given.
 */
package com.telvania.chat.ui.meeting

private object MeetingDetailNoContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
