/*
 * Builds the red packet details dialog. A full-size Box with 20dp padding centres a rounded card
 * with a cream background. The card is capped at 340dp wide and 620dp tall. Every parameter goes
 * unchanged and in the same order to RedPacketDetailsDialogContent, which draws what is inside the
 * card.
 */
package com.telvania.chat.ui.chat

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.telvania.chat.data.api.PublicUser
import com.telvania.chat.data.api.RedPacketClaim
import com.telvania.chat.data.api.RedPacketDetails

@Composable
internal fun RedPacketDetailsDialogBox(
    onDismiss: () -> Unit,
    state: RedPacketUiState,
    senderName: String,
    sender: PublicUser,
    details: RedPacketDetails,
    onClaim: () -> Unit,
    visibleClaims: List<RedPacketClaim>,
    coverColor: Color,
    goldColor: Color
) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(20.dp),
        contentAlignment = Alignment.Center
    ) {
        // Because fillMaxWidth comes after widthIn(max = 340.dp), the card takes the width
        // available but never more than 340dp. On a narrow screen where the padded box leaves
        // 300dp, the card is 300dp wide. heightIn only sets a maximum, so shorter content keeps
        // its own height.
        Surface(
            modifier = Modifier
                .widthIn(max = 340.dp)
                .fillMaxWidth()
                .heightIn(max = 620.dp),
            shape = RoundedCornerShape(20.dp),
            color = Color(0xFFF8F3EB)
        ) {
            RedPacketDetailsDialogContent(onDismiss, state, senderName, sender, details, onClaim, visibleClaims, coverColor, goldColor)
        }
    }
}
