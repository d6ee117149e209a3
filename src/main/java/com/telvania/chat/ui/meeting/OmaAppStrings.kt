/*
 * Constant text for the meeting editor: title, first start time, duration in minutes, and three
 * recurrence choices.
 */
package com.telvania.chat.ui.meeting

/** Labels of the meeting editor's fields. */
internal object OmaAppStrings {
    const val MEETING_TITLE = "会议标题"
    const val MEETING_START_TIME = "首期开始时间（ISO 本地）"
    const val MEETING_DURATION_MINUTES = "每期时长（分钟）"
    const val MEETING_RECURRENCE_NONE = "单次"
    const val MEETING_RECURRENCE_DAILY = "每天"
    const val MEETING_RECURRENCE_WEEKLY = "每周"
}
