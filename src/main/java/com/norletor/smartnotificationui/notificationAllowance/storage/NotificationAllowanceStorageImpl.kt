package com.norletor.smartnotificationui.notificationAllowance.storage

/**
 * Private to this file, so other files can declare their own TAG without a clash.
 */
private const val TAG = "NotificationAllowanceStorage"
