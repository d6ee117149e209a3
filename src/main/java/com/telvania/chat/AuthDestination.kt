/*
 * Renders the authentication screen for two routes that share one AuthViewModel: a plain sign-in
 * entry through Content and an add-account entry through invoke. The add-account path collects the
 * view model's state. Once that state reports authenticated while addAccount is the current route,
 * it consumes the authentication and pops back. Backing out of the add-account screen cancels the
 * add before popping.
 */
package com.telvania.chat

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.telvania.chat.ui.auth.AuthScreen
import com.telvania.chat.ui.auth.AuthViewModel

internal class AuthDestination(
    private val auth: AuthViewModel,
    private val activity: MainActivity,
    private val nav: NavHostController,
) {

    /** Shows the auth screen, prefilled with any pending referral code. */
    @Composable
    fun Content(animatedVisibilityScope: AnimatedContentScope, it: NavBackStackEntry) {
        // A missing pending code is passed as an empty string.
        AuthScreen(
            auth,
            referralCode = activity.pendingReferralCode.value.orEmpty(),
        )
    }

    /** Shows the auth screen for adding another account (the addAccount route). */
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        val authState by auth.state.collectAsStateWithLifecycle()
        // Once the added account is signed in, leave the add-account screen
        LaunchedEffect(authState.authenticated) {
            if (authState.authenticated) {
                // The route check keeps an authenticated state from popping some other screen when
                // addAccount is not the current destination.
                if (nav.currentDestination?.route == "addAccount") {
                    auth.consumeAuthentication()
                    nav.popBackStack()
                }
            }
        }
        AuthScreen(
            viewModel = auth,
            isAddingAccount = true,
            onNavigateBack = {
                auth.cancelAddAccount()
                nav.popBackStack()
            },
        )
    }
}
