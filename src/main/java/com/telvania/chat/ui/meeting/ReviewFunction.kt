/*
 * Wraps review of a MeetingDirectoryViewModel as a two-argument function bound to one view model,
 * forwarding a participant and a string to it.
 */
package com.telvania.chat.ui.meeting

import com.telvania.chat.data.api.MeetingParticipant
import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("ktlint:standard:function-naming")
internal class ReviewFunction(
    receiver: Any,
) : FunctionReferenceImpl(
        2,
        receiver,
        MeetingDirectoryViewModel::class.java,
        "review",
        "review(Lcom/telvania/chat/data/api/MeetingParticipant;Ljava/lang/String;)V",
        0,
    ),
    Function2<
        MeetingParticipant,
        String,
        Any?,
    > {
    /**
     * The Any receiver is cast on every call, so a receiver of another type throws here.
     */
    override fun invoke(
        p1: MeetingParticipant,
        p2: String,
    ) {
        (receiver as MeetingDirectoryViewModel).review(p1, p2)
    }
}
