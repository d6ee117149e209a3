/*
 * Lays out the per-conversation background controls in a column spaced 8 dp apart. Every control
 * is disabled while isAppearanceBusy reports true, and every action goes to the
 * AppearanceViewModel keyed by conversationId.
 */
package com.telvania.chat.ui.chat

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.telvania.chat.data.local.AppearanceState
import com.telvania.chat.data.local.BackgroundKind
import com.telvania.chat.data.local.BackgroundSelection
import com.telvania.chat.ui.settings.AppearanceViewModel
import com.telvania.chat.ui.settings.BackgroundChoices

@Composable
internal fun BackgroundSettings(
    model: AppearanceViewModel,
    conversationId: String,
    selection: BackgroundSelection,
    launcher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    appearanceBusy: State<Boolean>,
    appearanceState: State<AppearanceState>,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Reset sends null as this conversation's background, and the button is disabled when
        // conversationOverrides has no entry for conversationId, since there is then nothing to
        // reset.
        OutlinedButton(
            enabled = !isAppearanceBusy(appearanceBusy) &&
                appearanceStateOf(appearanceState).conversationOverrides[conversationId] != null,
            onClick = { model.setConversationBackground(conversationId, null) },
            modifier = Modifier.fillMaxWidth(),
        ) { ResetBackgroundLabel() }
        // A chosen preset is passed straight to setConversationBackground for this conversation.
        BackgroundChoices(
            selection,
            enabled = !isAppearanceBusy(appearanceBusy),
        ) { model.setConversationBackground(conversationId, it) }
        // The picker is offered only JPEG, PNG and WebP types, and the returned Uri goes to
        // whatever callback launcher was created with.
        OutlinedButton(
            enabled = !isAppearanceBusy(appearanceBusy),
            onClick = { launcher.launch(arrayOf("image/jpeg", "image/png", "image/webp")) },
            modifier = Modifier.fillMaxWidth(),
        ) { PickCustomBackgroundLabel() }
        // Only a custom per-chat override can be deleted.
        val override = appearanceStateOf(appearanceState).conversationOverrides[conversationId]
        // A null override or any kind other than CUSTOM hides the delete button entirely rather
        // than disabling it.
        if (override?.kind == BackgroundKind.CUSTOM) {
            TextButton(
                enabled = !isAppearanceBusy(appearanceBusy),
                onClick = { model.deleteBackground(conversationId) },
            ) { DeleteCustomBackgroundLabel() }
        }
    }
}
