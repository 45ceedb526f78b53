/*
 * Maps stored setting-name strings to enum entries. fromValue scans the entries for an exact,
 * case-sensitive match and throws IllegalStateException when none matches, as for Do_Not_Disturb.
 */
package com.norletor.smartnotificationui.notificationCenterSettings

const val DO_NOT_DISTURB_SETTING_NAME = "do_not_disturb"

enum class NotificationCenterSettingName(val value: String) {
    DoNotDisturb(DO_NOT_DISTURB_SETTING_NAME);

    companion object {
        fun fromValue(value: String): NotificationCenterSettingName {
            values()
                .forEach {
                    if (it.value == value) {
                        return it
                    }
                }
            throw IllegalStateException("Can not parse NotificationCenterSettingName with value: $value")
        }
    }

}
