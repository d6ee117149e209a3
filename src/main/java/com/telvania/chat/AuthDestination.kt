package com.telvania.chat

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.telvania.chat.ui.auth.AuthScreen
import com.telvania.chat.ui.auth.AuthViewModel

internal class AuthDestination(
    private val auth: AuthViewModel,
    private val activity: MainActivity,
) {

    /** Shows the auth screen, prefilled with any pending referral code. */
    @Composable
    fun Content(animatedVisibilityScope: AnimatedContentScope, it: NavBackStackEntry) {
        // With no pending code, the screen gets an empty string rather than null.
        AuthScreen(
            auth,
            referralCode = activity.pendingReferralCode.value.orEmpty(),
        )
    }
}
