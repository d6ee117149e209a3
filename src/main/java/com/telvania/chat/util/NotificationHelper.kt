package com.telvania.chat.util

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.telvania.chat.MainActivity
import com.telvania.chat.R
import com.telvania.chat.data.api.Message
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Posts new-message notifications (one per conversation, opening that chat through the
 * "conversationId" extra that MainActivity reads) and published notices, each on its own channel.
 */
@Singleton
class NotificationHelper @Inject constructor(@param:ApplicationContext private val context: Context) {

    fun ensureChannel() {
        val manager = NotificationManagerCompat.from(context)
        manager.createNotificationChannel(
            NotificationChannel(MESSAGE_CHANNEL_ID, context.getString(R.string.notification_channel_name), NotificationManager.IMPORTANCE_HIGH)
                .apply { description = context.getString(R.string.notification_channel_description) },
        )
        manager.createNotificationChannel(
            NotificationChannel(PUBLISHED_CHANNEL_ID, context.getString(R.string.published_notification_channel_name), NotificationManager.IMPORTANCE_DEFAULT)
                .apply { description = context.getString(R.string.published_notification_channel_description) },
        )
    }

    /** A newer message of the same conversation replaces its notification. */
    fun showMessage(message: Message, preview: String) {
        val intent = Intent(context, MainActivity::class.java)
            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            .putExtra(EXTRA_CONVERSATION_ID, message.conversationId)
        // The request code differs per conversation, so each notification keeps its own extra.
        val requestCode = message.conversationId.hashCode()
        val notification = NotificationCompat.Builder(context, MESSAGE_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_launcher)
            .setContentTitle(message.sender.displayName.ifBlank { message.sender.username })
            .setContentText(preview)
            .setContentIntent(PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
            .setAutoCancel(true)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .build()
        post(MESSAGE_TAG, message.conversationId, notification)
    }

    fun showPublished(notificationId: String, title: String, body: String) {
        val intent = Intent(context, MainActivity::class.java)
            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        val notification = NotificationCompat.Builder(context, PUBLISHED_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_launcher)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setContentIntent(PendingIntent.getActivity(context, PUBLISHED_REQUEST_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
            .setAutoCancel(true)
            .build()
        post(PUBLISHED_TAG, notificationId, notification)
    }

    /** Removes the notification of a notice that was withdrawn. */
    fun cancelPublished(notificationId: String) {
        NotificationManagerCompat.from(context).cancel("$PUBLISHED_TAG:$notificationId", NOTIFICATION_ID)
    }

    private fun post(kind: String, key: String, notification: android.app.Notification) {
        // On API 33 and later nothing is posted without the notification permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) return
        // The tag carries the conversation or notice id, so each one has its own notification.
        runCatching { NotificationManagerCompat.from(context).notify("$kind:$key", NOTIFICATION_ID, notification) }
    }

    private companion object {
        const val MESSAGE_CHANNEL_ID = "messages"
        const val PUBLISHED_CHANNEL_ID = "published_notifications"
        const val EXTRA_CONVERSATION_ID = "conversationId"
        const val MESSAGE_TAG = "message"
        const val PUBLISHED_TAG = "published"
        const val NOTIFICATION_ID = 1
        const val PUBLISHED_REQUEST_CODE = 41
    }
}
