/*
 * Keeps an ongoing-call notification posted through a foreground service while a call is active,
 * and posts a separate incoming-call notification on request. Callers go through the companion
 * functions: start passes the call id, a title and the call type as extras, and onStartCommand
 * turns them into the ongoing notification and calls startForeground. stop sends the stop action
 * and also cancels the incoming notification, which onDestroy cancels as well. Tapping either
 * notification opens MainActivity with the call id as an extra.
 */
package com.telvania.chat.call

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.telvania.chat.MainActivity
import com.telvania.chat.R
import com.telvania.chat.data.api.Call

class CallService : Service() {

    /**
     * Each start other than the stop action reposts the notification under the same id, so a
     * repeated start updates the existing notification instead of adding another one.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The foreground notification is removed before stopSelf, and START_NOT_STICKY keeps the
        // system from recreating the service after this stop.
        if (intent?.action == ACTION_STOP) {
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
            return START_NOT_STICKY
        }

        // Creating a channel that already exists does no harm, so this runs on every start.
        ensureChannel()
        val callId = intent?.getStringExtra(EXTRA_CALL_ID).orEmpty()
        // A missing or blank title falls back to the default text, for example when a restart
        // delivers a null intent.
        val title = intent?.getStringExtra(EXTRA_TITLE).orEmpty().ifBlank { "KK商聊 通话" }
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_launcher).setContentTitle(title)
            .setContentText("通话进行中，点按返回")
            .setContentIntent(contentIntent(callId)).setOngoing(true)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setPriority(NotificationCompat.PRIORITY_HIGH).build()
        // On API 34 and later the service type goes into startForeground: "VIDEO" gives microphone
        // or camera, and any other value, or no value, gives microphone only.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // Video calls also need the camera foreground service type.
            var type = ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
            if (intent?.getStringExtra(EXTRA_CALL_TYPE) == "VIDEO") {
                type = type or ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA
            }
            startForeground(NOTIFICATION_ID, notification, type)
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
        // START_STICKY lets the system recreate the service with a null intent, which then yields
        // an empty call id and the default title.
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        // Stops the incoming notification from outliving the service.
        NotificationManagerCompat.from(this).cancel(INCOMING_NOTIFICATION_ID)
        super.onDestroy()
    }

    /**
     * FLAG_UPDATE_CURRENT puts this call id into any matching PendingIntent that already exists.
     * Request code 31 differs from the 32 used in showIncoming, so the two notifications never
     * share a PendingIntent.
     */
    private fun contentIntent(callId: String): PendingIntent {
        val intent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            putExtra(EXTRA_CALL_ID, callId)
        }
        return PendingIntent.getActivity(
            this,
            31,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    private fun ensureChannel() {
        // Uses the same channel id, name and importance as showIncoming, so both notifications
        // post to one channel.
        getSystemService(NotificationManager::class.java)!!.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "音视频通话", NotificationManager.IMPORTANCE_HIGH)
        )
    }

    companion object {
        private const val CHANNEL_ID = "calls"
        private const val NOTIFICATION_ID = 7001
        private const val INCOMING_NOTIFICATION_ID = 7002
        private const val ACTION_STOP = "com.telvania.chat.call.STOP"
        private const val EXTRA_CALL_ID = "callId"
        private const val EXTRA_TITLE = "title"
        private const val EXTRA_CALL_TYPE = "callType"

        /**
         * The title is picked from the call type here, so the default in onStartCommand applies
         * only to intents that lack it. runCatching discards any exception from starting the
         * service, and the caller is not told.
         */
        fun start(context: Context, call: Call) {
            val intent = Intent(context, CallService::class.java)
                .putExtra(EXTRA_CALL_ID, call.id)
                .putExtra(
                    EXTRA_TITLE,
                    if (call.type == "VIDEO") "视频通话" else "语音通话"
                )
                .putExtra(EXTRA_CALL_TYPE, call.type)
            runCatching {
                context.startForegroundService(intent)
            }
        }

        /**
         * Stopping is sent as an action through startService, so the running service removes its
         * own foreground notification. The incoming notification is also cancelled directly here,
         * which covers the case where no service instance runs and onDestroy never fires.
         */
        fun stop(context: Context) {
            runCatching {
                context.startService(
                    Intent(context, CallService::class.java).setAction(ACTION_STOP)
                )
            }
            NotificationManagerCompat.from(context).cancel(INCOMING_NOTIFICATION_ID)
        }

        fun showIncoming(context: Context, call: Call) {
            // Uses the application context, so the notification and its intent do not hold the
            // caller's context.
            val appContext = context.applicationContext
            // On API 33 and later, without the notification permission the function returns
            // silently and nothing is posted.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                val granted = ContextCompat.checkSelfPermission(
                    appContext,
                    Manifest.permission.POST_NOTIFICATIONS
                ) == PackageManager.PERMISSION_GRANTED
                if (!granted) return
            }
            appContext.getSystemService(NotificationManager::class.java)!!
                .createNotificationChannel(
                    NotificationChannel(
                        CHANNEL_ID,
                        "音视频通话",
                        NotificationManager.IMPORTANCE_HIGH
                    )
                )
            // A blank display name falls back to the username.
            val caller = call.caller.displayName.ifBlank { call.caller.username }
            val label = if (call.type == "VIDEO") "视频" else "语音"
            // Auto-cancel removes this notification when it is tapped, while the service's
            // notification is ongoing.
            val notification = NotificationCompat.Builder(appContext, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle("$caller 邀请你${label}通话")
                .setContentText("仅在应用进程在线时接到来电")
                .setContentIntent(
                    PendingIntent.getActivity(
                        appContext,
                        32,
                        Intent(appContext, MainActivity::class.java).apply {
                            flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                                Intent.FLAG_ACTIVITY_CLEAR_TOP
                            putExtra(EXTRA_CALL_ID, call.id)
                        },
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                    )
                )
                .setAutoCancel(true)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .build()
            // Any exception from posting is discarded.
            runCatching {
                NotificationManagerCompat.from(appContext).notify(
                    INCOMING_NOTIFICATION_ID,
                    notification
                )
            }
        }
    }
}
