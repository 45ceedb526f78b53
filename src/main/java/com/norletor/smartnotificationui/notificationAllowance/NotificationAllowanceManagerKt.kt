@file:JvmName("NotificationAllowanceManagerKt")

package com.norletor.smartnotificationui.notificationAllowance

/**
 * Private to this file, so it does not clash with other TAG constants.
 */
private const val TAG = "NotificationAllowanceStorage"
