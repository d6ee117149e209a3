/*
 * Hosts a QR scanner for group invites: each scanned value is parsed into a token, and a valid
 * token replaces the scanner with the join route.
 */
package com.telvania.chat

import android.net.Uri
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.telvania.chat.ui.QrScannerScreen
import com.telvania.chat.ui.parseGroupInviteToken

internal class QrScannerDestination(
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        // onScan returns a message string when parsing yields null, and null after navigating.
        QrScannerScreen(
            title = "扫一扫进群",
            onBack = { nav.popBackStack() },
            onScan = { scannedValue ->
                val token = parseGroupInviteToken(scannedValue)
                if (token == null) {
                    "请扫描有效的群邀请二维码"
                } else {
                    // Popping first removes the scanner, so back from the join screen skips it.
                    nav.popBackStack()
                    // Uri.encode escapes reserved characters such as slashes, keeping the token
                    // one path segment.
                    nav.navigate("join/${Uri.encode(token)}")
                    null
                }
            },
        )
    }
}
