package com.telvania.chat

import androidx.navigation.NavHostController

/** Back action that pops the navigation stack, ignoring the result. */
internal class PopBackStackAction(
    private val receiver: NavHostController,
) : () -> Unit {
    override fun invoke() {
        // When there is nothing to pop, this returns false and the stack stays unchanged.
        receiver.popBackStack()
    }
}
