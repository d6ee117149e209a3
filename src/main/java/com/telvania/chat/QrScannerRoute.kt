/*
 * Hosts the friend QR scanner: each scanned value is parsed into a friend query, and the onScan
 * callback returns either an error message or null after navigating.
 */
package com.telvania.chat

import android.net.Uri
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.telvania.chat.ui.QrScannerScreen
import com.telvania.chat.ui.parseFriendQuery

/** Destination body for the friend QR scanner; a valid code opens contact search, otherwise an error message is returned. */
class QrScannerRoute(private val nav: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        QrScannerScreen(
            title = "扫一扫添加好友",
            onBack = { nav.popBackStack() },
            onScan = { value ->
                val friendQuery = parseFriendQuery(value)
                if (friendQuery == null) {
                    "请扫描对方账号信息中的好友二维码"
                } else {
                    // Removes the scanner first, so going back from search does not reopen it.
                    nav.popBackStack()
                    // The query is URI-encoded so characters such as & or ? cannot break the route
                    // string.
                    nav.navigate("search?query=${Uri.encode(friendQuery)}")
                    // Null signals that there is no error message for this scan.
                    null
                }
            },
        )
    }
}
