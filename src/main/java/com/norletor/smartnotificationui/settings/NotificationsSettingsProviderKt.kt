package com.norletor.smartnotificationui.settings

private const val TAG = "NotificationsSettingsProvider"

private const val START_UP_DELAY = 2000L
private const val DELAY_TO_RESET_APPS_REQUEST_COUNTER = 1000L

/**
 * Keys naming the package and its enabled state in an enable-notifications request.
 */
private const val REMOTE_MANAGER_ENABLE_NOTIFICATIONS_KEY_PACKAGE = "package"
private const val REMOTE_MANAGER_ENABLE_NOTIFICATIONS_KEY_ENABLED = "enabled"

private const val REMOTE_MANAGER_SUCCESSFUL_RESULT = 1
private const val REMOTE_MANAGER_FAILED_RESULT = -1

private const val ACTION_ALL_NOTIFICATIONS =
    "ACTION_ALL_NOTIFICATIONS"
