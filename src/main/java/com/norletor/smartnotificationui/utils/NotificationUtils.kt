/*
 * Reads fields from posted notifications and answers filtering questions about them. Title and
 * text come from the notification extras, and the keyword check matches both against the app's
 * blacklist. Other helpers send the delete intent, defer the keyword allowance to the package
 * manager utilities, and compare user IDs.
 */
package com.norletor.smartnotificationui.utils

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.SMARTPackageManagerUtils
import android.service.notification.StatusBarNotification
import com.norletor.commonframework.SMARTUserHandle
import com.norletor.smartnotificationui.App
import com.norletor.smartnotificationui.notificationAllowance.logError

private const val TAG = "NotificationUtils"

object NotificationUtils {
    fun getTitle(sbn: StatusBarNotification): CharSequence? {
        return sbn.notification.extras.getCharSequence(Notification.EXTRA_TITLE)
    }

    fun getText(sbn: StatusBarNotification): CharSequence? {
        return sbn.notification.extras.getCharSequence(Notification.EXTRA_TEXT)
    }

    /**
     * Sends the notification's delete intent, if it has one. One its app already cancelled is only
     * logged.
     */
    fun sendDeleteIntent(sbn: StatusBarNotification) {
        try {
            sbn.notification.deleteIntent?.send()
        } catch (e: PendingIntent.CanceledException) {
            logError(TAG, "Can't send delete intent: $e")
        }
    }

    fun isAllowBlacklistedKeywords(sbn: StatusBarNotification): Boolean {
        return SMARTPackageManagerUtils.isSupportedNonUISmartAppForNotificationCenter(sbn.packageName)
    }

    fun hasBlacklistedKeywords(context: Context, sbn: StatusBarNotification): Boolean {
        val blacklistedKeywords = App.getBlacklistedKeywords(context)
        // A missing title or text becomes the string "null" through toString and is checked like
        // any other text; the text is checked only when the title has no match.
        return (blacklistedKeywords.isAnyIn(getTitle(sbn).toString())
                || blacklistedKeywords.isAnyIn(getText(sbn).toString()))
    }

    fun isCurrentUserNotification(sbn: StatusBarNotification): Boolean {
        val userId = SMARTUserHandle.getUserHandle()
        val notificationUserId = sbn.userId
        // True only when the notification's userId equals the handle that getUserHandle returns.
        return userId == notificationUserId
    }
}
