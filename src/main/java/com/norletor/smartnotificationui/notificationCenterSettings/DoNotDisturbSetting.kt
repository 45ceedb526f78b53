/*
 * Do-not-disturb setting whose value is read from doNotDisturbMode, giving the on or off string
 * defined by OnOffSettingValue.
 */
package com.norletor.smartnotificationui.notificationCenterSettings

/**
 * @param settingName - [NotificationCenterSettingName]
 * @param doNotDisturbMode - [OnOffSettingValue]
 * */
data class DoNotDisturbSetting(
    override val settingName: NotificationCenterSettingName = NotificationCenterSettingName.DoNotDisturb,
    val doNotDisturbMode: OnOffSettingValue
) : NotificationCenterSetting() {
    override val value: String
        get() = doNotDisturbMode.value
}
