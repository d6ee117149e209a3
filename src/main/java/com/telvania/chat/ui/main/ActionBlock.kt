/*
 * Holds a suspending block and runs it each time the object is invoked.
 */
package com.telvania.chat.ui.main

internal class ActionBlock(private val block: suspend () -> Unit) {
    suspend operator fun invoke() {
        block()
    }
}
