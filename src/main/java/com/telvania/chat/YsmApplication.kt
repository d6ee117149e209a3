/*
 * Hilt-enabled application that gives WorkManager the injected Hilt worker factory, and at startup
 * creates the notification channel and installs a Coil image loader on the injected OkHttp client.
 */
package com.telvania.chat

import android.app.Application
import androidx.hilt.work.HiltWorkerFactory
import androidx.work.Configuration
import coil.Coil
import coil.ImageLoader
import com.telvania.chat.util.NotificationHelper
import dagger.hilt.android.HiltAndroidApp
import javax.inject.Inject
import okhttp3.OkHttpClient

@HiltAndroidApp
class YsmApplication : Hilt_YsmApplication(), Configuration.Provider {

    @Inject lateinit var workerFactory: HiltWorkerFactory
    @Inject lateinit var notifications: NotificationHelper
    @Inject lateinit var okHttpClient: OkHttpClient

    /**
     * Built anew on each read; the Hilt factory lets workers receive injected dependencies.
     */
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder()
            .setWorkerFactory(workerFactory)
            .build()

    override fun onCreate() {
        // Must run first, because Hilt fills the lateinit fields here and reading them earlier
        // would throw.
        super.onCreate()
        notifications.ensureChannel()
        Coil.setImageLoader(
            ImageLoader.Builder(this)
                .okHttpClient(okHttpClient)
                .build()
        )
    }
}
