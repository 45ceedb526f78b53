/*
 * Hides an app's settings field, then removes the app from the allowance manager, both by package
 * name.
 */
package com.norletor.smartnotificationui.settings

import com.norletor.commonframework.app.model.AppInfo
import com.norletor.smartnotificationui.notificationAllowance.logDebug

internal suspend fun hideAndRemoveApplication(provider: NotificationsSettingsProvider, appInfo: AppInfo) {
	// Hiding happens before removal, the reverse of the order in the add path.
	provider.setFieldInvisibility(appInfo.app.packageName, true)
	logDebug("NotificationsSettingsProvider", "Removing application: ${appInfo.app.packageName}")
	provider.notificationAllowanceManager.removeApplication(appInfo.app.packageName)
}
