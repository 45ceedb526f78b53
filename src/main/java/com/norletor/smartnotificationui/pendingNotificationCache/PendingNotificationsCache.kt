/*
 * Contract for a per-app store of pending notifications. It creates, removes or clears app caches,
 * adds one or many notifications, and exposes an app's cache as a SharedFlow, which is null when
 * absent.
 */
package com.norletor.smartnotificationui.pendingNotificationCache

import android.service.notification.StatusBarNotification
import kotlinx.coroutines.flow.SharedFlow

interface PendingNotificationsCache {
    fun createCacheForApplicationIfNeeded(packageName: String)
    fun removeCacheForApplication(packageName: String)
    fun cacheNotification(notification: StatusBarNotification)
    fun cacheNotifications(notifications: List<StatusBarNotification>)
    fun getCachedNotificationsForApplication(packageName: String): SharedFlow<StatusBarNotification>?
    fun clear()
}
