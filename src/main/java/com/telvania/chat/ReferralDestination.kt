package com.telvania.chat

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.telvania.chat.ui.profile.ReferralScreen

/** Content of the referrals route; back pops the back stack. */
internal fun referralDestination(nav: NavHostController): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
    val pop: () -> Unit = remember(nav) { PopBackStackAction(nav) }
    ReferralScreen(onBack = pop)
}
