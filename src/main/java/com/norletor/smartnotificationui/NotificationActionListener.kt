/*
 * Turns a user gesture on a status bar notification into its effect. It can fire the
 * notification's content or action PendingIntent, dismiss it through its delete intent and the
 * app's notification storage, drive toast timers, or show a debug toast. Each successful intent
 * send starts NotificationUIService with false. Removing all toasts starts it with true before
 * clearing storage.
 */
package com.norletor.smartnotificationui

import android.app.PendingIntent
import android.content.Context
import android.service.notification.StatusBarNotification
import android.util.Log
import android.widget.Toast

import com.norletor.smartnotificationui.notificationAllowance.logError
import com.norletor.smartnotificationui.services.NotificationUIService
import com.norletor.smartnotificationui.utils.NotificationAction
import com.norletor.smartnotificationui.utils.NotificationUtils

private const val TAG = "NotificationActionListener"

class NotificationActionListener(private val context: Context) : OnNotificationActionListener {

    override fun onAction(action: NotificationAction, sbn: StatusBarNotification) {
        when (action) {
            NotificationAction.CLICK -> click(sbn)
            NotificationAction.SWIPE -> removeNotification(sbn)
            // ACTION_1 to ACTION_3 map to positions 0 to 2 of the notification's actions array, in
            // that order.
            NotificationAction.ACTION_1 -> sendPendingIntent(sbn.notification.actions[0].actionIntent)
            NotificationAction.ACTION_2 -> sendPendingIntent(sbn.notification.actions[1].actionIntent)
            NotificationAction.ACTION_3 -> sendPendingIntent(sbn.notification.actions[2].actionIntent)
            NotificationAction.START_TOAST_TIMER -> NotificationStorage.startToastTimer(sbn.key)
            NotificationAction.REMOVE_ALL_TOASTS -> removeAllToasts()
            NotificationAction.DEBUG_CLICK -> showDebugDataToast(sbn)
        }
    }

    private fun click(sbn: StatusBarNotification) {
        // A click removes the notification only when the content intent was sent and the
        // notification carries FLAG_AUTO_CANCEL; a null or canceled intent leaves it in place.
        if (sendPendingIntent(sbn.notification.contentIntent) && (sbn.notification.flags and android.app.Notification.FLAG_AUTO_CANCEL) != 0) {
            removeNotification(sbn)
        }
    }

    private fun removeNotification(sbn: StatusBarNotification) {
        // Non-clearable notifications are skipped entirely, so neither the delete intent nor
        // storage removal happens for them.
        if (sbn.isClearable) {
            NotificationUtils.sendDeleteIntent(sbn)
            App.getNotificationStorage(context).removeNotification(sbn)
        }
    }

    /**
     * Returns true only after send() returns normally; a null intent returns false, and a canceled
     * one is logged and returns false.
     */
    private fun sendPendingIntent(intent: PendingIntent?): Boolean {
        var wasSuccessfullyPerformed = false
        intent?.let {
            try {
                it.send()
                wasSuccessfullyPerformed = true
                NotificationUIService.startService(context, false)
            } catch (e: PendingIntent.CanceledException) {
                logError(TAG, "Can't send pending intent: $e")
            }
        }
        return wasSuccessfullyPerformed
    }

    private fun removeAllToasts() {
        NotificationUIService.startService(context, true)
        NotificationStorage.removeAllToasts()
    }

    private fun showDebugDataToast(sbn: StatusBarNotification) {
        Log.d("StatusBarNotification", sbn.toString())
        Toast.makeText(context,
            "Package: ${sbn.packageName}\n" +
                    "NotificationDelegate: ${sbn.opPkg}", Toast.LENGTH_LONG).show()
    }
}
