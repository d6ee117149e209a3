/*
 * Callback that asks the view model to move the image at uri by +1.
 */
package com.telvania.chat.ui.moments

import android.net.Uri

internal class MoveImageRightAction(
    private val viewModel: MomentComposerViewModel,
    private val uri: Uri,
) : () -> Unit {
    override fun invoke() {
        viewModel.moveImage(uri, 1)
    }
}
