/*
 * Builds the notification that asks the user whether to allow an app's notifications, titled with
 * the app's label or, when no label is found, its package name. Its enable and disable buttons
 * each fire a broadcast to UserActionNotificationReceiver carrying the package name and a true or
 * false flag. On Android 8 and later, createNotificationChannel has to run before this is posted,
 * because the builder targets CHANNEL_ID and the system drops notifications for a missing channel.
 */
package com.norletor.smartnotificationui.pendingNotificationCache

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import com.norletor.smartnotificationui.R
import com.norletor.smartnotificationui.receivers.UserActionNotificationReceiver
import com.norletor.smartnotificationui.utils.getApplicationLabelOrNull

internal object UserActionNotificationFactory {
    /**
     * Resolves the title once and builds two broadcast PendingIntents for the same package, which
     * differ only in their flag and request code.
     */
    fun createForApplication(packageName: String, context: Context): Notification {
        val appName = getAppName(context, packageName)
        return createNotification(
            context = context,
            title = appName,
            message = context.resources.getString(R.string.user_action_notification_text),
            enableButtonText = context.resources.getString(R.string.user_action_notification_enable_button_text),
            disableButtonText = context.resources.getString(R.string.user_action_notification_disable_button_text),
            enablePendingIntent = createPendingIntent(
                context,
                packageName,
                createEnableIntent(context, packageName),
                true
            ),
            disablePendingIntent = createPendingIntent(
                context,
                packageName,
                createDisableIntent(context, packageName),
                false
            )
        )
    }

    fun createNotificationChannel(
        context: Context,
        channelId: String = CHANNEL_ID,
        importance: Int = NotificationManager.IMPORTANCE_HIGH
    ) {
        // Channels exist only from API 26. On older versions the compat builder ignores the
        // channel id and uses the priority set in createNotification instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = "notification allowance"
            val descriptionText = "notification allowance manager"

            val channel = NotificationChannel(channelId, name, importance)
            channel.description = descriptionText

            // Register the channel with the system
            val notificationManager =
                context.getSystemService(NotificationManager::class.java)
            // Registering the same id again does not add a second channel.
            notificationManager.createNotificationChannel(channel)
        }
    }

    /**
     * HIGH priority and the SYSTEM category only matter before API 26; from then on, the channel's
     * importance decides.
     */
    private fun createNotification(
        context: Context,
        channelId: String = CHANNEL_ID,
        title: String,
        message: String,
        enableButtonText: String,
        disableButtonText: String,
        enablePendingIntent: PendingIntent,
        disablePendingIntent: PendingIntent
    ) =
        NotificationCompat.Builder(context, channelId)
            .setSmallIcon(R.drawable.ic_notifications)
            .setCategory(NotificationCompat.CATEGORY_SYSTEM)
            .setContentTitle(title)
            .setContentText(message)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .addAction(0, enableButtonText, enablePendingIntent)
            .addAction(0, disableButtonText, disablePendingIntent)
            .build()

    private fun getAppName(context: Context, packageName: String): String {
        val packageManager = context.packageManager
        // Falls back to the raw package name when no label is found.
        return packageManager.getApplicationLabelOrNull(packageName) ?: packageName
    }

    private fun createPendingIntent(
        context: Context,
        packageName: String,
        intent: Intent,
        isForEnablingNotifications: Boolean
    ): PendingIntent {
        // Equal intents with the same request code resolve to one PendingIntent, and extras do not
        // count toward that equality. For a package whose name hashes to h, the disable button
        // gets request code h and the enable button gets h + 1.
        return PendingIntent.getBroadcast(
            context,
            getRequestCode(packageName, isForEnablingNotifications),
            intent,
            0
        )
    }

    private fun createEnableIntent(context: Context, packageName: String) =
        createNotificationActionIntent(context, packageName, true)

    private fun createDisableIntent(context: Context, packageName: String) =
        createNotificationActionIntent(context, packageName, false)

    private fun createNotificationActionIntent(
        context: Context,
        packageName: String,
        enableNotifications: Boolean
    ): Intent {

        return Intent(context, UserActionNotificationReceiver::class.java).apply {
            // Both buttons send this one action, so only the notifications_enabled extra tells
            // them apart.
            action = "com.norletor.smartnotificationui.ENABLE_NOTIFICATIONS_FOR_APP"
            putExtra("package_name", packageName)
            putExtra("notifications_enabled", enableNotifications)
        }
    }

    // Separate request codes keep the enable and disable intents of one app from replacing each other
    private fun getRequestCode(packageName: String, isForEnablingNotifications: Boolean) =
        packageName.hashCode() + isForEnablingNotifications.toInt()

    private fun Boolean.toInt() = if (this) 1 else 0
}
