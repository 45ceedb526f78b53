/*
 * Decides whether a posted status bar notification is accepted. It runs ordered checks, and each
 * one logs its reason and returns false on the first failure. The checks are, in order: the global
 * switch, a current-user match, not a group summary, a non-empty title, non-empty text, the
 * keyword filter and the foreground-service whitelist. The keyword lookup therefore runs only for
 * non-null, enabled, current-user, non-summary notifications with text.
 */
package com.norletor.smartnotificationui.filtering

import android.app.Notification
import android.content.Context
import android.service.notification.StatusBarNotification
import android.text.TextUtils
import com.norletor.commonframework.SMARTUserHandle
import com.norletor.smartnotificationui.isSummary
import com.norletor.smartnotificationui.notificationAllowance.logDebug
import com.norletor.smartnotificationui.utils.NotificationUtils

object NotificationFilter {

    /**
     * Mutable global switch; while it is false, every non-null notification is rejected whatever
     * its content.
     */
    var isNotificationsEnabled = true

    fun notificationAllowed(context: Context, sbn: StatusBarNotification?): Boolean {
        if (sbn == null) {
            logDebug(TAG, "Rejecting: notification is null")
            return false
        }
        logDebug(
            TAG,
            "Checking notification from: ${sbn.packageName}"
        )

        if (!isNotificationsEnabled) {
            logDebug(TAG, "Rejecting: notifications are disabled")
            return false
        }

        if (!NotificationUtils.isCurrentUserNotification(sbn)) {
            logDebug(TAG, "Rejecting: notification is not for the current user. Current user: ${SMARTUserHandle.getUserHandle()}. Notification for user: ${sbn.userId}")
            return false
        }
        if (sbn.isSummary()) {
            logDebug(TAG, "Rejecting: group summary is not supported")
            return false
        }

        if (TextUtils.isEmpty(NotificationUtils.getTitle(sbn))) {
            logDebug(TAG, "Rejecting: empty notification title")
            return false
        }
        if (TextUtils.isEmpty(NotificationUtils.getText(sbn))) {
            logDebug(TAG, "Rejecting: empty notification message")
            return false
        }

        // Because && short-circuits, hasBlacklistedKeywords is never called when the notification
        // is marked as allowing blacklisted keywords.
        if (!NotificationUtils.isAllowBlacklistedKeywords(sbn) && NotificationUtils.hasBlacklistedKeywords(context, sbn)) {
            logDebug(TAG, "Rejecting: notification has blacklisted keywords")
            return false
        }

        // Infix and binds tighter than !=, so this tests the foreground-service bit. Such
        // notifications pass only when their package is whitelisted.
        if (sbn.notification.flags and Notification.FLAG_FOREGROUND_SERVICE != 0 && !WhiteListedForegroundServices.isWhiteListed(sbn.packageName)) {
            logDebug(TAG, "Rejecting: notifications from foreground services are not supported")
            return false
        }

        return true
    }
}

private const val TAG = "NotificationFilter"
