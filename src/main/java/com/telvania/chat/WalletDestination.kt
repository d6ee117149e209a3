package com.telvania.chat

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.telvania.chat.ui.wallet.WalletScreen

/** Content of the wallet route; back pops the back stack. */
internal fun walletDestination(nav: NavHostController): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
    val pop: () -> Unit = remember(nav) { PopBackStackAction(nav) }
    WalletScreen(onBack = pop)
}
