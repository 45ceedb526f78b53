/*
 * Room database holding two tables, notification-center settings and per-app notification
 * allowances, with one DAO for each; Room generates the concrete class.
 */
package com.norletor.smartnotificationui

import androidx.room.Database
import androidx.room.RoomDatabase

import com.norletor.smartnotificationui.notificationAllowance.storage.localSource.LocalAppNotificationAllowanceModel
import com.norletor.smartnotificationui.notificationAllowance.storage.localSource.NotificationAllowanceDao
import com.norletor.smartnotificationui.notificationCenterSettings.storage.localSource.LocalNotificationCenterSetting
import com.norletor.smartnotificationui.notificationCenterSettings.storage.localSource.NotificationCenterSettingsDao

/**
 * Schema version 1 with no exported schema file; changing the entities or their columns needs a
 * version bump and a migration for existing installs.
 */
@Database(
    entities = [LocalNotificationCenterSetting::class, LocalAppNotificationAllowanceModel::class],
    version = 1,
    exportSchema = false
)
abstract class NotificationCenterDatabase : RoomDatabase() {
    abstract fun notificationCenterSettingsDao(): NotificationCenterSettingsDao
    abstract fun notificationAllowanceDao(): NotificationAllowanceDao
}
