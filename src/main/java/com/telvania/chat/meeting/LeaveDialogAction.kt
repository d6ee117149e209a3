/*
 * Invoking it calls leave on the held MeetingRoomViewModel, passing no arguments.
 */
package com.telvania.chat.meeting

import com.telvania.chat.ui.meeting.MeetingRoomViewModel

private class LeaveDialogAction(
          private val receiver: MeetingRoomViewModel,
) : () -> Unit {
   override fun invoke() {
      receiver.leave()
   }
}
