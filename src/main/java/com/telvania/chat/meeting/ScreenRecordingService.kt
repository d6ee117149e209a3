/*
 * Foreground service that hosts screen capture for LocalRecordingController. A START intent posts
 * the ongoing notification and then passes the resultCode and resultData extras to the controller.
 * A STOP intent, including the one from the notification's action button, tells the controller to
 * stop, removes the notification and ends the service. onDestroy also notifies the controller, so
 * it learns of teardown whenever the service is destroyed. Any other action just stops the
 * service, and START_NOT_STICKY keeps the system from restarting it.
 */
package com.telvania.chat.meeting

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder

import androidx.core.app.NotificationCompat

import com.telvania.chat.MainActivity
import com.telvania.chat.R

import dagger.hilt.android.AndroidEntryPoint

import javax.inject.Inject

@AndroidEntryPoint
class ScreenRecordingService : Hilt_ScreenRecordingService() {
    @Inject lateinit var controller: LocalRecordingController

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_START -> run {
                ensureChannel()
                // API 34 and later are given the media-projection foreground type explicitly.
                // startForeground runs before startCapture, so the service is already in the
                // foreground when capture begins.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    startForeground(
                        NOTIFICATION_ID,
                        notification(),
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION,
                    )
                } else {
                    @Suppress("DEPRECATION")
                    startForeground(NOTIFICATION_ID, notification())
                }
                // If the extras are missing, code falls back to 0 and data to null. startCapture
                // receives them unchanged.
                val code = intent.getIntExtra(EXTRA_RESULT_CODE, 0)
                // The typed getParcelableExtra overload exists only from API 33, so older versions
                // use the deprecated untyped form.
                val data = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    intent.getParcelableExtra(EXTRA_RESULT_DATA, Intent::class.java)
                } else {
                    @Suppress("DEPRECATION") intent.getParcelableExtra<Intent>(EXTRA_RESULT_DATA)
                }
                controller.startCapture(code, data)
            }
            ACTION_STOP -> {
                controller.stopFromService()
                stopForeground(STOP_FOREGROUND_REMOVE)
                stopSelf()
            }
            else -> stopSelf()
        }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        controller.onServiceDestroyed()
        super.onDestroy()
    }

    /**
     * Builds the ongoing notification. Tapping it reopens MainActivity with activeMeeting set to
     * true. Its action sends ACTION_STOP back to this service. The two PendingIntents use
     * different request codes so they stay separate.
     */
    private fun notification(): Notification = NotificationCompat
        .Builder(this, CHANNEL_ID)
        .setSmallIcon(R.drawable.ic_launcher)
        .setContentTitle("正在录制此设备屏幕")
        .setContentText("仅保存到本机 · 不包含内部音频")
        .setOngoing(true)
        .setCategory(NotificationCompat.CATEGORY_SERVICE)
        .setContentIntent(
            PendingIntent.getActivity(
                this,
                42,
                Intent(this, MainActivity::class.java)
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    .putExtra("activeMeeting", true),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            ),
        )
        .addAction(
            0,
            "停止并保存",
            PendingIntent.getService(
                this,
                43,
                Intent(this, ScreenRecordingService::class.java).setAction(ACTION_STOP),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            ),
        )
        .build()

    /**
     * Creating a channel that already exists has no effect, so this can run on every start.
     */
    private fun ensureChannel() {
        getSystemService(NotificationManager::class.java)!!.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "本地屏幕录制", NotificationManager.IMPORTANCE_LOW),
        )
    }

    companion object {
        const val ACTION_START = "com.telvania.chat.recording.START"
        const val ACTION_STOP = "com.telvania.chat.recording.STOP"
        const val EXTRA_RESULT_CODE = "resultCode"
        const val EXTRA_RESULT_DATA = "resultData"
        private const val CHANNEL_ID = "local_recordings"
        private const val NOTIFICATION_ID = 7102
    }
}
