/*
 * A no-argument click action that opens one meeting by passing its id to the view model it holds.
 */
package com.telvania.chat.ui.meeting

import com.telvania.chat.data.api.Meeting

@Suppress("ktlint:standard:function-naming")
internal class MeetingOpenAction(
    private val viewModel: MeetingDirectoryViewModel,
    private val item: Meeting,
) : () -> Unit {
    override fun invoke() {
        viewModel.open(item.id)
    }
}
