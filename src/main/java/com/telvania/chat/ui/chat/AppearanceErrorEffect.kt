/*
 * Shows a pending appearance error in the snackbar, then clears it.
 */
package com.telvania.chat.ui.chat

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.State
import com.telvania.chat.ui.settings.AppearanceViewModel

internal suspend fun appearanceErrorEffect(
  appearanceError: State<String?>,
  snackbar: SnackbarHostState,
  model: AppearanceViewModel,
) {
  appearanceError.value?.let {
    snackbar.showSnackbar(it)
    // Runs only after showSnackbar resumes, once the snackbar is dismissed.
    model.clearError()
  }
}
