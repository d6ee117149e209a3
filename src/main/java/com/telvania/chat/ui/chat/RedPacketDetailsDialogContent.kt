/*
 * Builds the scrollable body of a red packet details dialog: a header item, then, under one
 * condition, a claims section of title, either an empty-state item or one row per claim, and
 * footer. The caller supplies the UI state, the details and an already chosen claim list, so this
 * code decides layout only, not which claims appear. Each claim row resolves a display name and
 * shows an avatar, an optional time and the amount.
 */
package com.telvania.chat.ui.chat

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.telvania.chat.data.api.PublicUser
import com.telvania.chat.data.api.RedPacketClaim
import com.telvania.chat.data.api.RedPacketDetails
import com.telvania.chat.ui.Avatar
import com.telvania.chat.ui.formatTime
import com.telvania.chat.ui.wallet.WalletAmounts

@Composable
internal fun RedPacketDetailsDialogContent(
    onDismiss: () -> Unit,
    state: RedPacketUiState,
    senderName: String,
    sender: PublicUser,
    details: RedPacketDetails?,
    onClaim: () -> Unit,
    visibleClaims: List<RedPacketClaim>,
    coverColor: Color,
    goldColor: Color
) {
    LazyColumn(modifier = Modifier.fillMaxWidth()) {
        item {
            // The header is always the first item, even while details is still null, so it must
            // cope with missing details on its own.
            RedPacketDetailsItem(coverColor, senderName, sender, goldColor, details, state, onClaim, onDismiss)
        }
        // The claim list is shown once the user has claimed or can no longer claim.
        if (details != null && (state.claim != null || !details.redPacket.canClaim)) {
            item { RedPacketClaimsTitle() }
            if (visibleClaims.isEmpty()) {
                item { RedPacketClaimsEmpty() }
            } else {
                // Rows are keyed by claim id so they keep their identity across recomposition;
                // Compose rejects duplicate keys, so ids must be unique within the list.
                items(visibleClaims, key = { it.id }) { claim ->
                    RedPacketClaimRow(claim)
                }
            }
            item { RedPacketClaimsFooter() }
        }
    }
}

@Composable
private fun RedPacketClaimRow(claim: RedPacketClaim) {
    // Blank values fall through in order: a display name of " " with an empty username ends at the
    // fixed fallback label.
    val name = claim.user.displayName
        .ifBlank { claim.user.username }
        .ifBlank { "\u7ea2\u5305\u597d\u53cb" }
    val time = formatTime(claim.createdAt)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp, vertical = 9.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Avatar(name, 36.dp, claim.user.avatarUrl)
        Column(
            modifier = Modifier
                .padding(start = 10.dp)
                .weight(1f)
        ) {
            Text(
                text = name,
                color = Color(0xFF453F3A),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            // When formatTime yields a blank string, the second line is left out and the row shows
            // only the name.
            if (time.isNotBlank()) {
                Text(
                    text = time,
                    color = Color(0xFF8A8179),
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
        // The amount Text has no weight, so it keeps its full width while the weighted name column
        // shrinks and ellipsizes.
        Text(
            text = "\u00a5" + WalletAmounts.formatCents(claim.amountCents),
            modifier = Modifier.padding(start = 8.dp),
            color = Color(0xFFC3553E),
            fontWeight = FontWeight.SemiBold
        )
    }
}
