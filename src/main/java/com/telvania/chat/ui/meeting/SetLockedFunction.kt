/*
 * Wraps setLocked of a MeetingDirectoryViewModel as a two-argument function bound to one view
 * model, passing an occurrence and a boolean flag through unchanged.
 */
package com.telvania.chat.ui.meeting

import com.telvania.chat.data.api.MeetingOccurrence
import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("ktlint:standard:function-naming")
internal class SetLockedFunction(
    receiver: Any,
) : FunctionReferenceImpl(
        2,
        receiver,
        MeetingDirectoryViewModel::class.java,
        "setLocked",
        "setLocked(Lcom/telvania/chat/data/api/MeetingOccurrence;Z)V",
        0,
    ),
    Function2<
        MeetingOccurrence,
        Boolean,
        Any?,
    > {
    /**
     * The receiver is cast on every call, so a receiver of any other type throws here.
     */
    override fun invoke(
        p1: MeetingOccurrence,
        p2: Boolean,
    ) {
        (receiver as MeetingDirectoryViewModel).setLocked(p1, p2)
    }
}
