package com.norletor.smartnotificationui.notificationCenterSettings

/**
 * Sealed, so every subclass sits in this package and module, and a when over it can be exhaustive.
 */
sealed class NotificationCenterSetting {
    /**
     * Name of the settings. E.g "do_not_disturb".
     * */
    abstract val settingName: NotificationCenterSettingName

    /**
     * Value of the setting. (e.g "on", "off")
     * */
    abstract val value: String
}
