/*
 * PackageManager extensions that return null instead of throwing when a package isn't found, and
 * log the missing name; the label lookup builds on the info lookup.
 */
package com.norletor.smartnotificationui.utils

import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import com.norletor.smartnotificationui.notificationAllowance.logError

private const val TAG: String = "PackageManagerUtils"

fun PackageManager.getApplicationInfoOrNull(packageName: String): ApplicationInfo? = try {
    getApplicationInfo(packageName, PackageManager.GET_META_DATA)
} catch (e: PackageManager.NameNotFoundException) {
    logError(TAG, "Can't find application info for package: $packageName")
    null
}

fun PackageManager.getApplicationLabelOrNull(packageName: String): String? =
    getApplicationInfoOrNull(packageName)?.let { getApplicationLabel(it).toString() }
