package com.telvania.chat.ui.meeting

/** Default `contentType` of the occurrence items: every item gets `null`. */
private fun MeetingDetailNoKey(item: Any?): Any? = null
