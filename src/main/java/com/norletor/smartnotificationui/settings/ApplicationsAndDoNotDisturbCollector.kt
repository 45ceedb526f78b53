/*
 * Flow collector for paired app allowance lists and Do Not Disturb settings, passing both halves
 * of each emission to the provider.
 */
package com.norletor.smartnotificationui.settings

import com.norletor.smartnotificationui.notificationAllowance.AppNotificationAllowanceModel
import com.norletor.smartnotificationui.notificationCenterSettings.DoNotDisturbSetting
import kotlinx.coroutines.flow.FlowCollector

private class ApplicationsAndDoNotDisturbCollector(private val provider: NotificationsSettingsProvider) :
	FlowCollector<Pair<List<AppNotificationAllowanceModel>, DoNotDisturbSetting>> {
	override suspend fun emit(value: Pair<List<AppNotificationAllowanceModel>, DoNotDisturbSetting>) {
		// Applications are handled before the Do Not Disturb change in each emission.
		provider.collectApplications(value.first)
		provider.handleDoNotDisturbSettingChange(value.second)
	}
}
