/*
 * Two-argument function object that passes the result code and Intent unchanged to
 * startLocalRecording on the held view model.
 */
package com.telvania.chat.meeting

import android.content.Intent
import com.telvania.chat.ui.meeting.MeetingRoomViewModel

private class StartLocalRecordingAction(
          private val receiver: MeetingRoomViewModel,
) : (Int,Intent) -> Unit {
   override fun invoke(resultCode: Int,data: Intent) {
      receiver.startLocalRecording(resultCode,data)
   }
}
