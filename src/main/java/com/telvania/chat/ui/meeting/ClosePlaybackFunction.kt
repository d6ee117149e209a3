/*
 * Wraps MeetingManager.closePlayback as a no-argument function object, carrying reference metadata
 * that names closePlayback on MeetingManager.
 */
package com.telvania.chat.ui.meeting

import com.telvania.chat.meeting.MeetingManager
import kotlin.jvm.internal.FunctionReferenceImpl

internal class ClosePlaybackFunction(private val manager: MeetingManager) : () -> Any?,
    FunctionReferenceImpl(0, manager, MeetingManager::class.java, "closePlayback", "closePlayback()V", 0) {
    override fun invoke() {
        manager.closePlayback()
    }
}
