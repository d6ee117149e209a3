package com.telvania.chat.ui.main

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.cache
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.telvania.chat.data.api.Contact

internal class ContactDropdownMenuContent(
    val menuOpen: MutableState<Boolean>,
    val direct: (String, (String) -> Unit) -> Unit,
    val contact: Contact,
    val openChat: (String) -> Unit,
    val delete: (String) -> Unit,
) : Function3<ColumnScope, Composer, Int, Unit> {
    override fun invoke(
        dropdownMenu: ColumnScope,
        composer: Composer,
        changed: Int,
    ) {
        // Skips the whole body only when the change bits under mask 0x11 equal 0x10 and the
        // composer allows skipping; the trace section is then never opened.
        if ((changed and 0x11) == 0x10 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(
                1606343982,
                changed,
                -1,
                "com.telvania.chat.ui.main.ContactList.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (MainScreen.kt:541)",
            )
        }
        val directText = `ComposableSingletons$MainScreenKt`.lambda_47
        composer.startReplaceGroup(1229089337)
        // Rebuilt only when a captured value changes, so unchanged inputs keep the same click
        // handler instance across recompositions.
        val onDirect = composer.cache(
            invalid = composer.changed(menuOpen) or composer.changed(direct) or
                composer.changed(contact) or composer.changed(openChat),
        ) {
            DirectChatAction(direct, contact, openChat, menuOpen)
        }
        composer.endReplaceGroup()
        DropdownMenuItem(
            text = directText,
            onClick = onDirect,
        )
        val deleteText = `ComposableSingletons$MainScreenKt`.lambda_48
        composer.startReplaceGroup(1229098991)
        // Does not depend on openChat, so a new openChat keeps this handler.
        val onDelete = composer.cache(
            invalid = composer.changed(menuOpen) or composer.changed(delete) or
                composer.changed(contact),
        ) {
            DeleteContactAction(delete, contact, menuOpen)
        }
        composer.endReplaceGroup()
        DropdownMenuItem(
            text = deleteText,
            onClick = onDelete,
        )
        // Closes the trace section opened above under the same check.
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
