/*
 * Wraps the view model's confirmForward as a reusable no-argument click callback.
 */
package com.telvania.chat.ui.chat

internal fun confirmForwardAction(viewModel: ChatViewModel): () -> Unit =
  viewModel::confirmForward
