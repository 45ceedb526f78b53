/*
 * Lists the settings content ids with their integer codes; fromValue returns the matching entry
 * and throws IllegalStateException for any other code.
 */
package com.norletor.smartnotificationui.settings

enum class NotificationSettingsUriContentId(val value: Int) {
    EnableNotifications(0), DoNotDisturbMode(1), NotFound(-1);

    companion object {
        fun fromValue(value: Int) =
            values().firstOrNull { it.value == value }
                ?: throw IllegalStateException("Can not parse NotificationSettingsUriContentId with value: $value")
    }
}
