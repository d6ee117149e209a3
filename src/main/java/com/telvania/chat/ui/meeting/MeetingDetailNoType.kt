package com.telvania.chat.ui.meeting

/** Default `contentType` of the second item list: every item gets `null`. */
private fun MeetingDetailNoType(item: Any?): Any? = null
