/*
 * Holds constants shared by the utils package: the setup-complete setting key and its two values,
 * the tips feature name, and the content URI of the notifications settings provider. It also
 * checks whether the active network offers internet access.
 */
package com.norletor.smartnotificationui.utils

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri

internal const val UNCOMPLETED = 0
internal const val COMPLETED = 1
internal const val USER_SETUP_COMPLETE = "user_setup_complete"

internal const val TIPS_FEATURE_NAME = "tips_app"

private const val NOTIFICATIONS_PROVIDER_AUTHORITY =
    "com.norletor.smartnotificationui.settings.NotificationsSettingsProvider"

internal val NC_PROVIDER_URI = Uri.parse("content://$NOTIFICATIONS_PROVIDER_AUTHORITY")

/**
 * True when the active network can reach the internet.
 */
internal fun isNetworkConnected(context: Context): Boolean {
    val connectivityManager = context.getSystemService(ConnectivityManager::class.java)
    // A missing ConnectivityManager or no active network leaves the capabilities null, and the
    // comparison with true then gives false.
    val capabilities = connectivityManager?.getNetworkCapabilities(connectivityManager.activeNetwork)
    return capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
}
