/*
 * Adds an app to the allowance manager, keeping its current or pending state, then shows its
 * field.
 */
package com.norletor.smartnotificationui.settings

import com.norletor.commonframework.app.model.AppInfo
import com.norletor.smartnotificationui.notificationAllowance.logDebug

internal suspend fun addAndShowApplication(provider: NotificationsSettingsProvider, appInfo: AppInfo, applicationAdded: AppInfo) {
	logDebug("NotificationsSettingsProvider", "Adding new application: ${appInfo.app.packageName}")
	provider.notificationAllowanceManager.addApplicationWithCurrentOrPendingState(applicationAdded)
	// Passing false clears invisibility, keyed by appInfo's package name.
	provider.setFieldInvisibility(appInfo.app.packageName, false)
}
