/*
 * Maps the stored strings on and off to enum entries. fromValue matches exactly and
 * case-sensitively, so ON throws IllegalStateException.
 */
package com.norletor.smartnotificationui.notificationCenterSettings

private const val SETTING_VALUE_ON = "on"
private const val SETTING_VALUE_OFF = "off"

enum class OnOffSettingValue(val value: String) {
    On(SETTING_VALUE_ON),
    Off(SETTING_VALUE_OFF);

    companion object {
        fun fromValue(value: String): OnOffSettingValue {
            return values().find { it.value == value }
                ?: throw IllegalStateException("Can not parse DoNotDisturbMode with value: $value")
        }
    }
}
