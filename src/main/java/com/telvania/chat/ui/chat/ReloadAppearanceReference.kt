/*
 * Zero-argument callback that calls reload on the wrapped appearance view model.
 */
package com.telvania.chat.ui.chat

import com.telvania.chat.ui.settings.AppearanceViewModel

internal class ReloadAppearanceReference(private val target: AppearanceViewModel) : Function0<Unit> {
    override fun invoke() = target.reload()
}
