/*
 * Default number of notifications kept per app, and the cache's log tag.
 */
package com.norletor.smartnotificationui.pendingNotificationCache

internal const val DEFAULT_CACHE_SIZE = 10

internal const val TAG = "NotificationsCache"
