/*
 * Stores the arguments of one restartMainScreen call: the user, sixteen navigation and action
 * callbacks, the client config and both view models. Each invoke with a Composer passes them all
 * back unchanged. The three change masks are fixed when the instance is built, while the composer
 * and the int given to invoke come from the caller on each run.
 */
package com.telvania.chat.ui.main

import androidx.compose.runtime.Composer
import com.telvania.chat.data.api.ClientConfig
import com.telvania.chat.data.api.User
import com.telvania.chat.ui.moments.MomentsViewModel

// Recompose callback that replays the captured main screen arguments.
class MainScreenLambda32(
    val user: User,
    val onSearch: () -> Unit,
    val onAddFriend: () -> Unit,
    val onTab: (MainTab) -> Unit,
    val onScan: () -> Unit,
    val onMoments: () -> Unit,
    val onSettings: () -> Unit,
    val onProfile: () -> Unit,
    val onLogout: () -> Unit,
    val onSelectTab: (MainTab) -> Unit,
    val onNewGroup: () -> Unit,
    val onInvite: () -> Unit,
    val onSupport: () -> Unit,
    val onAbout: () -> Unit,
    val onFeedback: () -> Unit,
    val onRefresh: () -> Unit,
    val config: ClientConfig,
    val viewModel: MainViewModel,
    val momentsViewModel: MomentsViewModel,
    val changed: Int,
    val changed1: Int,
    val changed2: Int
) : (Composer, Int) -> Unit {
    override fun invoke(composer: Composer, changed: Int) {
        // Argument order must match restartMainScreen exactly, since several neighbouring
        // callbacks share the type () -> Unit and a swap would still compile. this.changed reads
        // the stored mask, because the parameter changed hides the field.
        restartMainScreen(
            user,
            onSearch,
            onAddFriend,
            onTab,
            onScan,
            onMoments,
            onSettings,
            onProfile,
            onLogout,
            onSelectTab,
            onNewGroup,
            onInvite,
            onSupport,
            onAbout,
            onFeedback,
            onRefresh,
            config,
            viewModel,
            momentsViewModel,
            this.changed,
            this.changed1,
            this.changed2
        , composer, changed)
    }

}
