/*
 * Filters the requested apps to supported ones, makes each one visible, then hands the filtered
 * list to the allowance manager.
 */
package com.norletor.smartnotificationui.settings

import com.norletor.commonframework.app.model.AppInfo

internal suspend fun NotificationsSettingsProvider.AppsManagerWrapperListener.handleAllAppsForNotificationCenterRequested(appInfos: List<AppInfo>, provider: NotificationsSettingsProvider) {
	// Unsupported apps are neither shown nor passed on.
	val supportedApps = this.filterToSupportedSmartAppsAndThirdPartyApps(appInfos)
	supportedApps.forEach {
		provider.setFieldInvisibility(it.app.packageName, false)
	}
	provider.notificationAllowanceManager.handleAllAppsRequest(supportedApps)
}
