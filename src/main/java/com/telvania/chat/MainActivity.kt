/*
 * Hosts the Compose UI and bridges Android lifecycle and intents to app state. Both the launching
 * intent and new intents are parsed for join and invite deep-link codes, which are kept in
 * observable state for navigation code to consume, and intentRevision counts new intents. On
 * create it starts the update and client-config managers, refreshes the app lock, requests
 * notification permission and sets the themed content. Pausing locks the app except during
 * configuration changes, and the secure window flag follows the lock state.
 */
package com.telvania.chat

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.core.content.ContextCompat
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.lifecycleScope
import com.telvania.chat.call.CallManager
import com.telvania.chat.data.api.ClientConfigManager
import com.telvania.chat.meeting.MeetingManager
import com.telvania.chat.security.AppLockManager
import com.telvania.chat.security.AppLockState
import com.telvania.chat.ui.settings.AppearanceViewModel
import com.telvania.chat.ui.theme.YsmTheme
import com.telvania.chat.update.AppUpdateManager
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.launch

@AndroidEntryPoint
class MainActivity : Hilt_MainActivity() {

    @Inject
    lateinit var appLockManager: AppLockManager

    @Inject
    lateinit var appUpdateManager: AppUpdateManager

    @Inject
    lateinit var callManager: CallManager

    @Inject
    lateinit var clientConfigManager: ClientConfigManager

    @Inject
    lateinit var meetingManager: MeetingManager

    /**
     * The permission result is ignored; only the request itself is shown.
     */
    private val notificationPermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) { }

    /**
     * Incremented on every new intent, so Compose readers can notice an intent even when it
     * carries no new code.
     */
    internal val intentRevision = mutableIntStateOf(0)

    internal val pendingJoinToken = mutableStateOf<String?>(null)

    internal val pendingReferralCode = mutableStateOf<String?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before anything else so the window stays protected until updateSecureFlag sees an
        // unlocked, ready state.
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        super.onCreate(savedInstanceState)
        pendingJoinToken.value = intent.joinToken()
        pendingReferralCode.value = intent.referralCode()
        appUpdateManager.start()
        clientConfigManager.start()
        // A null saved state means a fresh launch rather than a recreation, and that flag is
        // passed to the lock refresh.
        val lockOnLoad = savedInstanceState == null
        lifecycleScope.launch {
            appLockManager.refresh(lockOnLoad)
        }
        enableEdgeToEdge()
        // Notification permission is a runtime permission only from Android 13, so older versions
        // skip the request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
        setContent {
            val appearance: AppearanceViewModel = hiltViewModel()
            val appearanceState by appearance.state.collectAsStateWithLifecycle()
            YsmTheme(mode = appearanceState.themeMode, palette = appearanceState.palette) {
                MainActivityContent(this)()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        appLockManager.refreshBiometricAvailability()
        updateSecureFlag(appLockManager.state.value)
    }

    override fun onPause() {
        // Configuration changes recreate the activity without locking, so rotation alone does not
        // lock the app.
        if (!isChangingConfigurations) {
            appLockManager.lock()
            updateSecureFlag(appLockManager.state.value)
        }
        super.onPause()
    }

    override fun onDestroy() {
        appLockManager.cancelBiometricPrompt()
        super.onDestroy()
    }

    // Screen content may only be captured or shown in recents while the app is unlocked.
    internal fun updateSecureFlag(state: AppLockState) {
        if (state.isReady && !state.isLocked) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        } else {
            window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        // Only a recognised code overwrites the pending value, so an unrelated intent leaves an
        // unconsumed token in place.
        intent.joinToken()?.let { pendingJoinToken.value = it }
        intent.referralCode()?.let { pendingReferralCode.value = it }
        intentRevision.intValue += 1
    }

    private fun Intent.joinToken(): String? = deepLinkCode("join")

    private fun Intent.referralCode(): String? = deepLinkCode("invite")

    private fun Intent.deepLinkCode(host: String): String? {
        val uri = data ?: return null
        if (uri.scheme != "ysmchat" || uri.host != host) return null
        return uri.pathSegments.singleOrNull()?.takeIf { it.matches(SAFE_DEEP_LINK_CODE) }
    }

    companion object {
        private val SAFE_DEEP_LINK_CODE = Regex("[A-Za-z0-9_-]+")
    }
}
