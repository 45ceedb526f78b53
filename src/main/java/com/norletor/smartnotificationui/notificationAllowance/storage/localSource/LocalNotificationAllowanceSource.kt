package com.norletor.smartnotificationui.notificationAllowance.storage.localSource

/**
 * Private to this file, so other files can reuse the name TAG.
 */
private const val TAG = "LocalNotificationAllowanceSource"
