package com.telvania.chat

import android.view.WindowManager
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onNodeWithText
import com.telvania.chat.data.api.ClientFeatures
import com.telvania.chat.stub.server.StubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule(order = 0)
    val compose = programComposeRule()

    @get:Rule(order = 1)
    val program = ProgramRule()


    @Test
    fun theProgramStartsOnSignInUnlockedWithTheServersFeatureFlags() {
        // Turned off before launch, so the app can only learn this value from its own fetch of the
        // server's config.
        synchronized(StubServer.backend) { StubServer.backend.features[ClientFeatures.RED_PACKETS_CREATE] = false }
        program.launch().onActivity { activity ->
            compose.onNodeWithText("没有账号？去注册").assertIsDisplayed()
            compose.waitFor { !activity.clientConfigManager.isEnabled(ClientFeatures.RED_PACKETS_CREATE) }
            // With no PIN set, the lock is ready and open, so screenshots are allowed again.
            compose.waitFor { activity.appLockManager.state.value.let { it.isReady && !it.isLocked } }
            compose.waitForIdle()
            // A zero FLAG_SECURE bit means the window allows screenshots.
            assertEquals(0, activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE)
        }
    }

    @Test
    fun aConfigLackingAFeatureKeyKeepsTheFlagsAlreadyRead() {
        program.launch().onActivity { activity ->
            compose.waitFor { activity.clientConfigManager.config.value.generatedAt.isNotEmpty() }
            // A non-empty generatedAt shows that one fetch has completed, so this is the config
            // the refresh must keep.
            val read = activity.clientConfigManager.config.value
            synchronized(StubServer.backend) { StubServer.backend.features.remove(ClientFeatures.CALLS_CREATE) }
            // With CALLS_CREATE missing, the refresh reports false and must leave the stored
            // config equal to the earlier one.
            assertFalse(kotlinx.coroutines.runBlocking { activity.clientConfigManager.refresh() })
            assertEquals(read, activity.clientConfigManager.config.value)
        }
    }

    @Test
    fun anInviteLinkOpensRegistrationWithItsCodeAndAnUnsafeCodeIsIgnored() {
        program.launch("ysmchat://invite/AB_c-12").onActivity { activity ->
            assertEquals("AB_c-12", activity.pendingReferralCode.value)
            compose.onNodeWithText("AB_c-12").assertIsDisplayed()
        }
        // The encoded space makes the code unsafe, so no referral code is kept and the sign-in
        // screen shows.
        program.launch("ysmchat://invite/AB%20c").onActivity { activity ->
            assertNull(activity.pendingReferralCode.value)
            compose.onNodeWithText("没有账号？去注册").assertIsDisplayed()
        }
    }
}
