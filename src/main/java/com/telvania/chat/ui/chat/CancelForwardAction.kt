/*
 * Wraps the view model's cancelForward as a reusable no-argument click callback.
 */
package com.telvania.chat.ui.chat

internal fun cancelForwardAction(viewModel: ChatViewModel): () -> Unit =
  viewModel::cancelForward
