/*
 * Wraps MeetingManager.toggleMicrophone as a no-argument function, usable as a click handler.
 */
package com.telvania.chat.meeting

internal class MicrophoneToggle(
    private val manager: MeetingManager,
) : Function0<Unit> {

    override fun invoke() {
        manager.toggleMicrophone()
    }
}
