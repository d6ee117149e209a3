/*
 * Builds the main route's content, which reads the current user and client config from the given
 * State objects so that changes to them recompose the main screen. Each callback is wrapped in
 * remember keyed on nav (and on auth where it is used), so MainScreen receives the same lambda
 * instances across recompositions until those keys change. The auth action calls logout rather
 * than navigating. Chat and join routes carry an argument in the path, and the join token is
 * URI-encoded first so characters such as slashes cannot split the route.
 */
package com.telvania.chat

import android.net.Uri
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.telvania.chat.data.api.ClientConfig
import com.telvania.chat.data.api.User
import com.telvania.chat.ui.auth.AuthViewModel
import com.telvania.chat.ui.main.MainScreen

/** Content of the main route; every entry point of the main screen navigates to its own route. */
internal fun mainDestination(
    auth: AuthViewModel,
    nav: NavHostController,
    userState: State<User?>,
    clientConfigState: State<ClientConfig?>,
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
    val user = userState.value
    val onAuthAction: () -> Unit = remember(auth) { auth::logout }
    val onAddAccount = remember(auth, nav) {
        {
            // This runs before navigate, so any view model change it makes is already in place
            // when the addAccount destination first composes.
            auth.beginAddAccount()
            // With launchSingleTop, tapping again while addAccount is already on top of the back
            // stack does not push a second copy.
            nav.navigate("addAccount") { launchSingleTop = true }
        }
    }
    val onOpenChat = remember(nav) {
        { chatId: String -> nav.navigate("chat/$chatId") }
    }
    val onSearch = remember(nav) { { nav.navigate("search") } }
    val onCreateGroup = remember(nav) { { nav.navigate("createGroup") } }
    val onMomentComposer = remember(nav) { { nav.navigate("momentComposer") } }
    val onScanFriend = remember(nav) { { nav.navigate("scanFriend") } }
    val onScanGroup = remember(nav) { { nav.navigate("scanGroup") } }
    val onJoin = remember(nav) {
        { token: String ->
            nav.navigate("join/${Uri.encode(token)}")
        }
    }
    val onWallet = remember(nav) { { nav.navigate("wallet") } }
    val onReferrals = remember(nav) { { nav.navigate("referrals") } }
    val onPrivacySecurity = remember(nav) { { nav.navigate("privacySecurity") } }
    val onAppearance = remember(nav) { { nav.navigate("appearance") } }
    val onStorage = remember(nav) { { nav.navigate("storage") } }
    val onMeetings = remember(nav) { { nav.navigate("meetings") } }
    MainScreen(
        user = user,
        onAuthAction = onAuthAction,
        onAddAccount = onAddAccount,
        onOpenChat = onOpenChat,
        onSearch = onSearch,
        onCreateGroup = onCreateGroup,
        onMomentComposer = onMomentComposer,
        onScanFriend = onScanFriend,
        onScanGroup = onScanGroup,
        onJoin = onJoin,
        onWallet = onWallet,
        onReferrals = onReferrals,
        onPrivacySecurity = onPrivacySecurity,
        onAppearance = onAppearance,
        onStorage = onStorage,
        onMeetings = onMeetings,
        clientConfig = clientConfigState.value,
    )
}
