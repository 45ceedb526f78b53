/*
 * Channel id shared by channel registration and the built notification.
 */
package com.norletor.smartnotificationui.pendingNotificationCache

internal const val CHANNEL_ID = "NotificationAllowanceManager"
