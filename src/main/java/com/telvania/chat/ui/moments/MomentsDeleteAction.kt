/*
 * Click handler that only stores its moment in pendingDelete; whoever observes that state carries
 * the deletion further.
 */
package com.telvania.chat.ui.moments

import androidx.compose.runtime.MutableState

import com.telvania.chat.data.api.Moment

internal class MomentsDeleteAction(
    private val moment: Moment,
    private val pendingDelete: MutableState<com.telvania.chat.data.api.Moment?>
) : () -> Unit {
    override fun invoke() {
        pendingDelete.value = moment
    }
}
