/*
 * Wraps NotificationManagerCompat to create the notification channel and to build, post and cancel
 * one user-action notification per application package. The manager is resolved once from the
 * context at construction, so a null context leaves every operation logging an error instead of
 * acting. close() clears only the context. After that, channel and notification creation log
 * errors, while posting and removal keep using the manager already held.
 */
package com.norletor.smartnotificationui

import android.app.Notification
import android.content.Context

import androidx.core.app.NotificationManagerCompat

import com.norletor.smartnotificationui.notificationAllowance.logDebug
import com.norletor.smartnotificationui.notificationAllowance.logError
import com.norletor.smartnotificationui.pendingNotificationCache.UserActionNotificationFactory

private const val TAG = "NotificationManagerWrapper"

class NotificationManagerWrapper(private var context: Context?) : AutoCloseable {
    private val notificationManager: NotificationManagerCompat? =
        context?.let { NotificationManagerCompat.from(it) }

    init {
        if (notificationManager == null) {
            logError(TAG, "Can't create NotificationManager because context is null")
        }
    }

    fun createNotificationChannel() {
        context?.let {
            logDebug(TAG, "Creating notification channel")
            UserActionNotificationFactory.createNotificationChannel(it)
        } ?: run {
            logError(TAG, "Can't create notification channel because context is null")
        }
    }

    /**
     * Returns null both when the context is null and when the factory yields no notification; both
     * paths log the same message.
     */
    fun createUANForApplication(packageName: String): Notification? {
        context?.let {
            logDebug(TAG, "Creating UAN")
            val notification = UserActionNotificationFactory.createForApplication(packageName, it)
            if (notification != null) {
                 return notification
            }
        }
        logError(TAG, "Can't create UAN for application: $packageName because context is null")
        return null
    }

    fun postUANForApplication(notification: Notification, packageName: String) {
        notificationManager?.let { notificationManager ->
            logDebug(TAG, "Posting UAN for application: $packageName")
            // The notification id is packageName.hashCode(), so reposting for a package replaces
            // its earlier notification, and removeUANForApplication cancels by the same id.
            notificationManager.notify(packageName.hashCode(), notification)
        } ?: run {
            logError(
                TAG,
                "Can't post notification for application: $packageName because NotificationManager is null"
            )
        }
    }

    fun removeUANForApplication(packageName: String) {
        logDebug(TAG, "Trying to remove UAN for application: $packageName")
        removeNotificationByIdForApplication(packageName.hashCode(), packageName)
    }

    private fun removeNotificationByIdForApplication(id: Int, packageName: String) {
        notificationManager?.let {
            logDebug(TAG, "Removing notification by id for application: $packageName")
            it.cancel(id)
        } ?: run {
            logError(
                TAG,
                "Can't remove notification by id for application: $packageName because NotificationManager is null"
            )
        }
    }

    override fun close() {
        this.context = null
    }
}
