/*
 * Applies a remote Do Not Disturb command by storing the flag, converted to a setting, in the
 * settings manager.
 */
package com.norletor.smartnotificationui.settings

import com.norletor.smartnotificationui.notificationAllowance.logDebug

internal suspend fun handleDoNotDisturbModeCommand(provider: NotificationsSettingsProvider, enableDoNotDisturb: Boolean) {
	logDebug("NotificationsSettingsProvider", "Executing Remote Manager don_not_disturb_mode command: don_not_disturb_mode: $enableDoNotDisturb")
	provider.notificationCenterSettingsManager.updateSetting(with(provider) { enableDoNotDisturb.toDoNotDisturbSetting() })
}
