/*
 * Wraps changeRole of a MeetingDirectoryViewModel as a two-argument function bound to one view
 * model, forwarding a participant and a string to it.
 */
package com.telvania.chat.ui.meeting

import com.telvania.chat.data.api.MeetingParticipant
import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("ktlint:standard:function-naming")
internal class ChangeRoleFunction(
    receiver: Any,
) : FunctionReferenceImpl(
        2,
        receiver,
        MeetingDirectoryViewModel::class.java,
        "changeRole",
        "changeRole(Lcom/telvania/chat/data/api/MeetingParticipant;Ljava/lang/String;)V",
        0,
    ),
    Function2<
        MeetingParticipant,
        String,
        Any?,
    > {
    /**
     * The receiver is typed Any, so a receiver of any other type throws ClassCastException here.
     */
    override fun invoke(
        p1: MeetingParticipant,
        p2: String,
    ) {
        (receiver as MeetingDirectoryViewModel).changeRole(p1, p2)
    }
}
