package com.telvania.chat

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.telvania.chat.ui.settings.StorageScreen

/** Content of the storage route; back pops the back stack. */
internal fun storageDestination(nav: NavHostController): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
    val pop: () -> Unit = remember(nav) { { nav.popBackStack() } }
    StorageScreen(onBack = pop)
}
