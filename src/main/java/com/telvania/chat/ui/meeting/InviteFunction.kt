/*
 * Wraps invite of a MeetingDirectoryViewModel as a two-argument function bound to one view model,
 * passing a list of strings and a string through.
 */
package com.telvania.chat.ui.meeting

import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("ktlint:standard:function-naming")
internal class InviteFunction(
    receiver: Any,
) : FunctionReferenceImpl(
        2,
        receiver,
        MeetingDirectoryViewModel::class.java,
        "invite",
        "invite(Ljava/util/List;Ljava/lang/String;)V",
        0,
    ),
    Function2<
        List<String>,
        String,
        Any?,
    > {
    /**
     * The stored receiver is cast back to the view model on each call.
     */
    override fun invoke(
        p1: List<String>,
        p2: String,
    ) {
        (receiver as MeetingDirectoryViewModel).invite(p1, p2)
    }
}
