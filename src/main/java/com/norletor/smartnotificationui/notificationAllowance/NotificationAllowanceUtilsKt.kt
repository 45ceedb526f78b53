/*
 * Classifies an AppInfo as core or third-party and converts it into an allowance model; also holds
 * thin wrappers over Android logging used across the package.
 */
@file:JvmName("NotificationAllowanceUtilsKt")

package com.norletor.smartnotificationui.notificationAllowance

import android.content.SMARTPackageManagerUtils
import android.util.Log
import com.norletor.commonframework.app.model.AppInfo

fun AppInfo.isCoreSmartApp(): Boolean {
    val packageName = this.app.packageName
    // Substring test on the whole package name, checked before both lookups below, so a matching
    // package is third-party even if either lookup would return true.
    if (packageName.contains("notificationsenderapp")) {
        // Sender apps are never treated as core apps
        return false
    }
    return SMARTPackageManagerUtils.isCoreSmartApp(this.app.packageName)
            || SMARTPackageManagerUtils.isSupportedNonUISmartAppForNotificationCenter(this.app.packageName)
}

fun AppInfo.isThirdPartyApp(): Boolean {
    return !this.isCoreSmartApp()
}

fun AppInfo.toAppNotificationAllowanceModelWithState(state: NotificationAllowanceState): AppNotificationAllowanceModel {
    return AppNotificationAllowanceModel(
        packageName = this.app.packageName,
        isSmartApp = this.isCoreSmartApp(),
        allowanceState = state
    )
}

fun logDebug(tag: String, message: String) {
    Log.d(tag, message)
}

fun logError(tag: String, message: String, throwable: Throwable? = null) {
    Log.e(tag, message, throwable)
}
