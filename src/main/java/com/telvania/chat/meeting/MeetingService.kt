/*
 * Foreground service that keeps a meeting running under an ongoing call notification. The
 * companion start and stop helpers both send intents that land in onStartCommand. That method
 * either tears the service down on the stop action, or builds the notification and promotes the
 * service to the foreground. Tapping the notification reopens the main activity and marks a
 * meeting as active.
 */
package com.telvania.chat.meeting

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder

import androidx.core.app.NotificationCompat

import com.telvania.chat.MainActivity
import com.telvania.chat.R

class MeetingService : Service() {
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A stop request removes the notification before the service stops itself.
        // START_NOT_STICKY keeps the system from recreating the service afterwards.
        if (intent?.action == ACTION_STOP) {
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
            return START_NOT_STICKY
        }
        ensureChannel()
        // A missing or blank title falls back to the default meeting title.
        val title = intent?.getStringExtra(EXTRA_TITLE).orEmpty().ifBlank { "多人会议" }
        // Video defaults to true. A null intent yields null, which is not false, and an absent
        // extra reads as true.
        val withVideo = intent?.getBooleanExtra(EXTRA_VIDEO, true) != false
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_launcher)
            .setContentTitle(title)
            .setContentText("会议进行中，点按返回")
            .setContentIntent(
                PendingIntent.getActivity(
                    this,
                    41,
                    Intent(this, MainActivity::class.java).apply {
                        // CLEAR_TOP brings an existing MainActivity forward instead of stacking a
                        // new one. The extra tells it a meeting is in progress.
                        this.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                        putExtra("activeMeeting", true)
                    },
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                ),
            )
            .setOngoing(true)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .build()
        // From Android 14 the foreground type is passed explicitly. Microphone is always included,
        // and camera only when video was requested, so an audio-only meeting claims no camera use.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            val type = ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE or if (withVideo) {
                ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA
            } else {
                0
            }
            startForeground(NOTIFICATION_ID, notification, type)
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Creating a channel whose id already exists keeps the existing channel, so repeating this on
     * every start does not add channels.
     */
    private fun ensureChannel() {
        getSystemService(NotificationManager::class.java)?.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "多人会议", NotificationManager.IMPORTANCE_LOW),
        )
    }

    companion object {
        private const val CHANNEL_ID = "meetings"
        private const val NOTIFICATION_ID = 7101
        private const val EXTRA_TITLE = "title"
        private const val EXTRA_VIDEO = "video"
        private const val ACTION_STOP = "com.telvania.chat.meeting.STOP"

        fun start(context: Context, title: String, video: Boolean) {
            // Any exception from starting the service is dropped, so callers get no sign that the
            // start failed.
            runCatching {
                context.startForegroundService(
                    Intent(context, MeetingService::class.java)
                        .putExtra(EXTRA_TITLE, title)
                        .putExtra(EXTRA_VIDEO, video),
                )
            }
        }

        /**
         * Stopping is sent as a start intent carrying the stop action, so teardown runs through
         * onStartCommand.
         */
        fun stop(context: Context) {
            runCatching {
                context.startService(Intent(context, MeetingService::class.java).setAction(ACTION_STOP))
            }
        }
    }
}
