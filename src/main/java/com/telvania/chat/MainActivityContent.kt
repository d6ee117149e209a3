package com.telvania.chat

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.telvania.chat.ui.auth.AuthViewModel
import com.telvania.chat.ui.settings.AppLockGate

/**
 * Implements the composable function type so an instance can be passed wherever composable content
 * is expected.
 */
internal class MainActivityContent(
    private val mainActivity: MainActivity,
) : @Composable () -> Unit {

@Composable
override fun invoke() {
    val controller = rememberNavController()
    val viewModel = hiltViewModel<AuthViewModel>()
    // Kept as a State rather than a delegate, so the handlers and MainScreen read the current user
    // when they run, not a captured snapshot.
    val authState = viewModel.user.collectAsStateWithLifecycle()
    val callStateHolder = mainActivity.callManager.state.collectAsStateWithLifecycle()
    val callState by callStateHolder
    val meetingStateHolder = mainActivity.meetingManager.state.collectAsStateWithLifecycle()
    val meetingState by meetingStateHolder
    val appLockStateHolder = mainActivity.appLockManager.state.collectAsStateWithLifecycle()
    val appLockState by appLockStateHolder
    val updateState by mainActivity.appUpdateManager.state.collectAsStateWithLifecycle()
    val clientConfigHolder = mainActivity.clientConfigManager.config.collectAsStateWithLifecycle()
    val clientConfig by clientConfigHolder
    // A null value means no version has been dismissed. rememberSaveable keeps the dismissal
    // across activity recreation.
    val dismissedUpdateVersion = rememberSaveable { mutableStateOf<Long?>(null) }
    // Reading intValue subscribes this composition to the revision. The intent-driven effects
    // below use it as a key, so they run again when it changes even if the extras hold the same
    // values as before.
    val intentRevision = mainActivity.intentRevision.intValue

    // Keyed on the two flags only, so other fields of the lock state do not resync.
    LaunchedEffect(appLockState.isReady, appLockState.isLocked) {
        mainActivity.syncSecureFlag(appLockStateHolder)
    }
    // Keyed on the id alone, so a change to other fields of the same user does not navigate again.
    // Only switching user, or going to or from null, does.
    LaunchedEffect(authState.value?.id) {
        mainActivity.navigateAfterAuth(controller, authState)
    }
    LaunchedEffect(authState.value, mainActivity.pendingJoinToken.value, intentRevision) {
        mainActivity.joinFromPendingToken(controller, authState)
    }
    LaunchedEffect(authState.value, mainActivity.pendingReferralCode.value) {
        clearPendingReferral(mainActivity, authState)
    }
    // The extras are plain reads, not observable state. A changed extra only restarts this effect
    // when something else, such as intentRevision, causes recomposition.
    LaunchedEffect(
        authState.value,
        mainActivity.intent.getStringExtra("conversationId"),
        intentRevision,
    ) {
        openConversationFromIntent(mainActivity, controller, authState)
    }
    LaunchedEffect(
        authState.value,
        mainActivity.intent.getStringExtra("callId"),
        intentRevision,
    ) {
        openCallFromIntent(mainActivity, controller, authState)
    }
    // The meeting phase is a key as well, so the meeting intent is checked again whenever the
    // phase changes.
    LaunchedEffect(
        authState.value,
        mainActivity.intent.getBooleanExtra("activeMeeting", false),
        intentRevision,
        meetingState.phase,
    ) {
        openMeetingFromIntent(mainActivity, controller, authState, meetingStateHolder)
    }
    // Restarts on a new call id or a phase change of the same call.
    LaunchedEffect(authState.value?.id, callState.call?.id, callState.phase) {
        navigateToActiveCall(controller, callStateHolder, authState)
    }

    Box(modifier = Modifier.fillMaxSize()) {
        NavHost(
            navController = controller,
            startDestination = "auth",
        ) {
            composable(route = "auth") {
                AuthDestination(viewModel, mainActivity, controller).Content(this, it)
            }
            composable(route = "addAccount") {
                AuthDestination(viewModel, mainActivity, controller)(this, it)
            }
            composable(
                route = "main/{userId}",
                content = mainDestination(viewModel, controller, authState, clientConfigHolder),
            )
            composable(route = "meetings") {
                MeetingsRoute(controller)(it)
            }
            composable(route = "meetingRoom/{meetingId}/{occurrenceId}") {
                MeetingRoomRoute(controller)(it)
            }
            composable(route = "meetingRoom") {
                MeetingRoomDestination(controller).Content(this, it)
            }
            composable(route = "call") {
                CallRoute(controller)(this, it)
            }
            composable(route = "appearance", content = appearanceDestination(controller))
            composable(route = "storage", content = storageDestination(controller))
            composable(route = "privacySecurity") {
                PrivacySecurityDestination(controller).Content(this, it)
            }
            composable(route = "wallet", content = walletDestination(controller))
            composable(route = "referrals", content = referralDestination(controller))
            composable(route = "appLockSettings") {
                AppLockRoute(mainActivity, controller)(this, it)
            }
            // The empty default lets a plain "search" route open without a query.
            composable(
                route = "search?query={query}",
                arguments = listOf(
                    navArgument("query") { defaultValue = "" },
                ),
            ) {
                ContactSearchRoute(controller)(this, it)
            }
            composable(route = "scanFriend") {
                QrScannerRoute(controller)(this, it)
            }
            composable(route = "scanGroup") {
                QrScannerDestination(controller)(this, it)
            }
            composable(route = "momentComposer") {
                MomentComposerRoute(controller, clientConfigHolder)(this, it)
            }
            composable(route = "chat/{id}") {
                ChatRoute(controller, clientConfigHolder)(this, it)
            }
        }
        AppUpdatePrompt(
            state = updateState,
            dismissedVersionCode = dismissedUpdateVersion.value,
            onDownload = DownloadUpdate(mainActivity.appUpdateManager),
            onInstall = InstallUpdate(mainActivity.appUpdateManager),
            onRetry = RetryUpdate(mainActivity.appUpdateManager),
            onDismiss = { dismissedUpdateVersion.value = it },
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .navigationBarsPadding()
                .padding(16.dp),
        )
        // Drawn last in the Box so the gate sits above the NavHost and the update prompt. It
        // covers the app until the lock state is ready, not just while it is locked.
        if (!appLockState.isReady || appLockState.isLocked) {
            AppLockGate(
                manager = mainActivity.appLockManager,
                activity = mainActivity,
            )
        }
    }
}

}
