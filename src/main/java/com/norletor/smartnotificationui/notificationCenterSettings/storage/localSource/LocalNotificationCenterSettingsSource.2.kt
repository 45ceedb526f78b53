package com.norletor.smartnotificationui.notificationCenterSettings.storage.localSource

/**
 * Log tag for messages from the local notification center settings source.
 */
private const val TAG = "LocalNotificationCenterSettingsSource"
