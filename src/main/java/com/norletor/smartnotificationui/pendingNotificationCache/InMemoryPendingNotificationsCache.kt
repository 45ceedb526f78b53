/*
 * Keeps, per package name, a shared flow that replays that app's most recent notifications to
 * whoever collects it. cacheNotification creates the app's flow on first use and emits into it.
 * getCachedNotificationsForApplication hands the flow out read-only, or returns null and logs an
 * error when the app has none. removeCacheForApplication and clear drop flows from the map, so
 * later notifications for that app start a fresh, empty flow.
 */
package com.norletor.smartnotificationui.pendingNotificationCache

import android.service.notification.StatusBarNotification
import com.norletor.smartnotificationui.notificationAllowance.logDebug
import com.norletor.smartnotificationui.notificationAllowance.logError
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import java.util.concurrent.ConcurrentHashMap

internal class InMemoryPendingNotificationsCache(private val cacheSize: Int = DEFAULT_CACHE_SIZE) :
    PendingNotificationsCache {
    private val cache = ConcurrentHashMap<String, MutableSharedFlow<StatusBarNotification>>()

    override fun createCacheForApplicationIfNeeded(packageName: String) {
        if (cache.doesNotContainApplication(packageName)) {
            logDebug(TAG, "Creating Notifications Cache for application: $packageName")
            // Replay and extra buffer both equal cacheSize, with DROP_OLDEST. With the default of
            // 10, an eleventh emission discards the first, and a new collector receives the latest
            // 10.
            cache[packageName] = MutableSharedFlow<StatusBarNotification>(
                cacheSize,
                cacheSize,
                BufferOverflow.DROP_OLDEST
            )
        }
    }

    override fun removeCacheForApplication(packageName: String) {
        logDebug(TAG, "Removing Notifications Cache for application: $packageName")
        cache.remove(packageName)
    }

    override fun cacheNotification(notification: StatusBarNotification) {
        val packageName = notification.packageName
        createCacheForApplicationIfNeeded(packageName)
        val notificationsMutableFlowForApplication =
            getNotificationsMutableFlowForApplication(packageName)
        if (notificationsMutableFlowForApplication != null) {
            logDebug(TAG, "Caching notification for application: $packageName")
            // With DROP_OLDEST, tryEmit never suspends and always succeeds, so no notification is
            // refused here.
            notificationsMutableFlowForApplication.tryEmit(notification)
        }
    }

    override fun cacheNotifications(notifications: List<StatusBarNotification>) {
        // An empty list is only logged; nothing is created or emitted.
        if (notifications.isEmpty()) {
            logDebug(TAG, "Received empty list of notifications to cache")
        }
        notifications.forEach { notification ->
            cacheNotification(notification)
        }
    }

    override fun getCachedNotificationsForApplication(packageName: String): SharedFlow<StatusBarNotification>? {
        return getNotificationsMutableFlowForApplication(packageName)
    }

    private fun getNotificationsMutableFlowForApplication(packageName: String): MutableSharedFlow<StatusBarNotification>? {
        val flow = cache[packageName]
        if (flow == null) logError(TAG, "Can't find cache for application: $packageName")
        return flow
    }

    override fun clear() {
        logDebug(TAG, "Clearing the cache")
        // Collectors of a dropped flow keep it but receive no further notifications.
        cache.clear()
    }

    private fun ConcurrentHashMap<String, MutableSharedFlow<StatusBarNotification>>.doesNotContainApplication(
        packageName: String
    ) = !keys.contains(packageName)

}
