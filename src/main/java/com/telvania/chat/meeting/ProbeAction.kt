/*
 * Invoking it calls runProbe on the held MeetingRoomViewModel, passing no arguments.
 */
package com.telvania.chat.meeting

import com.telvania.chat.ui.meeting.MeetingRoomViewModel

private class ProbeAction(
          private val receiver: MeetingRoomViewModel,
) : () -> Unit {
   override fun invoke() {
      receiver.runProbe()
   }
}
