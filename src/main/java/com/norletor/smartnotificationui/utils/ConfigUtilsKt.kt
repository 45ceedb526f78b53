package com.norletor.smartnotificationui.utils

import android.net.Uri

internal const val UNCOMPLETED = 0
internal const val COMPLETED = 1
internal const val USER_SETUP_COMPLETE = "user_setup_complete"

internal const val TIPS_FEATURE_NAME = "tips_app"

private const val NOTIFICATIONS_PROVIDER_AUTHORITY =
    "com.norletor.smartnotificationui.settings.NotificationsSettingsProvider"

/**
 * Must match the provider's declared authority, or querySettingsProvider will not reach
 * NotificationsSettingsProvider.
 */
internal val NC_PROVIDER_URI = Uri.parse("content://$NOTIFICATIONS_PROVIDER_AUTHORITY")
