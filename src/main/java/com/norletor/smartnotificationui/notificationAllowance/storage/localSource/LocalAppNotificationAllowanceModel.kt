/*
 * Room row for the apps_notification_allowance table, with one row per package name because
 * package_name is the primary key. The state is kept as a string column, and
 * toAppNotificationAllowanceModel turns it back into NotificationAllowanceState through fromValue.
 */
package com.norletor.smartnotificationui.notificationAllowance.storage.localSource

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.norletor.smartnotificationui.notificationAllowance.AppNotificationAllowanceModel
import com.norletor.smartnotificationui.notificationAllowance.NotificationAllowanceState

@Entity(
    tableName = "apps_notification_allowance",
)
data class LocalAppNotificationAllowanceModel(
    @PrimaryKey
    @ColumnInfo(name = "package_name")
    val packageName: String,

    @ColumnInfo(name = "is_smart_app")
    val isSmartApp: Boolean,

    @ColumnInfo(name = "state")
    val allowanceState: String
) {
    fun toAppNotificationAllowanceModel(): AppNotificationAllowanceModel {
        return AppNotificationAllowanceModel(
            packageName = packageName,
            isSmartApp = isSmartApp,
            allowanceState = NotificationAllowanceState.fromValue(allowanceState)
        )
    }
}
