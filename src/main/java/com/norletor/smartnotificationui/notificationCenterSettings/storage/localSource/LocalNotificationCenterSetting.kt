/*
 * Maps rows of the Room table of notification center settings, stored as name/value string pairs,
 * back to typed settings. The stored name is resolved to a NotificationCenterSettingName, and the
 * value is then parsed by that setting's own type.
 */
package com.norletor.smartnotificationui.notificationCenterSettings.storage.localSource

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.norletor.smartnotificationui.notificationCenterSettings.DoNotDisturbSetting
import com.norletor.smartnotificationui.notificationCenterSettings.NotificationCenterSetting
import com.norletor.smartnotificationui.notificationCenterSettings.NotificationCenterSettingName
import com.norletor.smartnotificationui.notificationCenterSettings.OnOffSettingValue

const val NOTIFICATION_CENTER_SETTINGS_TABLE = "notification_center_settings"
const val SETTING_NAME = "setting_name"

/**
 * Room row for one setting. The setting name is the primary key, so each setting has one row.
 */
@Entity(tableName = NOTIFICATION_CENTER_SETTINGS_TABLE)
data class LocalNotificationCenterSetting(
    @PrimaryKey
    @ColumnInfo(name = SETTING_NAME)
    val name: String,

    @ColumnInfo(name = "value")
    val value: String
) {
    /**
     * The when has no else branch, so it compiles only while DoNotDisturb is the single name. A
     * new NotificationCenterSettingName needs its own branch here, which parses the value string
     * into that setting's type.
     */
    fun toNotificationCenterSetting(): NotificationCenterSetting =
        when (NotificationCenterSettingName.fromValue(name)) {
            NotificationCenterSettingName.DoNotDisturb ->
                DoNotDisturbSetting(doNotDisturbMode = OnOffSettingValue.fromValue(value))
        }
}
