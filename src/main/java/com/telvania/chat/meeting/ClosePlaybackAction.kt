/*
 * Function object that, each time it is invoked, calls closePlayback on the held MeetingManager.
 */
package com.telvania.chat.meeting

private class ClosePlaybackAction(
    private val receiver: MeetingManager,
) : () -> Unit {
    override fun invoke() {
        receiver.closePlayback()
    }
}
