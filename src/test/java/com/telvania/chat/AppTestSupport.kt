package com.telvania.chat

import android.content.Intent
import android.net.Uri
import androidx.test.core.app.ActivityScenario
import com.telvania.chat.data.local.AppLockStore
import com.telvania.chat.data.local.TokenStore
import com.telvania.chat.stub.server.StubServer
import kotlinx.coroutines.runBlocking
import org.robolectric.RuntimeEnvironment

/**
 * What every test of the running program starts from: the stand-in backend up and freshly seeded,
 * and no account or app lock left over from an earlier test (their DataStores outlive one test).
 */
fun resetProgram() {
    StubServer.start()
    StubServer.reset()
    val context = RuntimeEnvironment.getApplication()
    runBlocking {
        TokenStore(context).clear()
        AppLockStore(context).clear()
    }
}

/** Starts MainActivity as the launcher does, or with a deep link. */
fun launchProgram(deepLink: String? = null): ActivityScenario<MainActivity> =
    ActivityScenario.launch(
        Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
            .apply { if (deepLink != null) data = Uri.parse(deepLink) },
    )
