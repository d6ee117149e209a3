/*
 * Callback that asks the view model to remove the image identified by uri.
 */
package com.telvania.chat.ui.moments

import android.net.Uri

internal class RemoveImageAction(
    private val viewModel: MomentComposerViewModel,
    private val uri: Uri,
) : () -> Unit {
    override fun invoke() {
        viewModel.removeImage(uri)
    }
}
