/*
 * Defines the settings interface that NotificationCenterSettingsStorageImpl implements; its seven
 * members match NotificationCenterSettingsSource one for one, with streams for reading and
 * suspending calls for writes and lookups by name.
 */
package com.norletor.smartnotificationui.notificationCenterSettings.storage

import com.norletor.smartnotificationui.notificationCenterSettings.DoNotDisturbSetting
import com.norletor.smartnotificationui.notificationCenterSettings.NotificationCenterSetting

import kotlinx.coroutines.flow.Flow

interface NotificationCenterSettingsStorage {
    fun getAllSettings(): Flow<List<NotificationCenterSetting>>
    fun getDoNotDisturbSettings(): Flow<DoNotDisturbSetting>
    suspend fun addSetting(setting: NotificationCenterSetting)
    suspend fun updateSetting(setting: NotificationCenterSetting)
    suspend fun getSettingByName(name: String): NotificationCenterSetting?
    suspend fun removeSetting(setting: NotificationCenterSetting)
    suspend fun removeSettingByName(name: String)
}
