package com.norletor.smartnotificationui.notificationCenterSettings

/**
 * Private to this file, so TAG does not clash with other files.
 */
private const val TAG = "NotificationCenterSettingsManager"
