/*
 * Runs onFinished when the group state's finished flag turns true; the effect restarts whenever
 * that flag changes.
 */
package com.telvania.chat.ui.groups

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State

@Composable
fun groupDetailFinishedEffect(state: State<GroupState>, onFinished: () -> Unit) {
    LaunchedEffect(state.value.finished) {
        if (state.value.finished) onFinished()
    }
}
