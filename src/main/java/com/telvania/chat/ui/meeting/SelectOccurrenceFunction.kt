/*
 * Wraps selectOccurrence of a MeetingDirectoryViewModel as a one-argument function bound to one
 * view model, forwarding the chosen occurrence.
 */
package com.telvania.chat.ui.meeting

import com.telvania.chat.data.api.MeetingOccurrence
import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("ktlint:standard:function-naming")
internal class SelectOccurrenceFunction(
    receiver: Any,
) : FunctionReferenceImpl(
        1,
        receiver,
        MeetingDirectoryViewModel::class.java,
        "selectOccurrence",
        "selectOccurrence(Lcom/telvania/chat/data/api/MeetingOccurrence;)V",
        0,
    ),
    Function1<
        MeetingOccurrence,
        Any?,
    > {
    /**
     * Casts the stored Any receiver back to the view model on each call, and a receiver of another
     * type throws ClassCastException.
     */
    override fun invoke(p1: MeetingOccurrence) {
        (receiver as MeetingDirectoryViewModel).selectOccurrence(p1)
    }
}
