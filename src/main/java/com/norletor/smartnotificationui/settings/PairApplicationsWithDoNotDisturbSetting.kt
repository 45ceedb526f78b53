/*
 * Bundles an app allowance list with a Do Not Disturb setting into the pair type that
 * ApplicationsAndDoNotDisturbCollector receives.
 */
package com.norletor.smartnotificationui.settings

import com.norletor.smartnotificationui.notificationAllowance.AppNotificationAllowanceModel
import com.norletor.smartnotificationui.notificationCenterSettings.DoNotDisturbSetting

private fun pairApplicationsWithDoNotDisturbSetting(
	applications: List<AppNotificationAllowanceModel>,
	setting: DoNotDisturbSetting
) = Pair(applications, setting)
