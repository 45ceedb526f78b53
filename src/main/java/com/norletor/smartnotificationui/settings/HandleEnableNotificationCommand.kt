/*
 * Applies a remote enable-notifications command for one package, both in the apps manager and in
 * the allowance manager.
 */
package com.norletor.smartnotificationui.settings

import com.norletor.smartnotificationui.notificationAllowance.logDebug

internal suspend fun handleEnableNotificationCommand(provider: NotificationsSettingsProvider, packageId: String, enableNotifications: Boolean) {
	logDebug("NotificationsSettingsProvider", "Executing Remote Manager enable_notifications command: package: $packageId enable_notifications: $enableNotifications")
	// When appsManager is null this call is skipped, but the allowance state below still changes.
	provider.appsManager?.setNotificationsEnabledForPackage(packageId, enableNotifications)
	provider.notificationAllowanceManager.changeAllowanceStateForApplication(packageId, enableNotifications)
}
