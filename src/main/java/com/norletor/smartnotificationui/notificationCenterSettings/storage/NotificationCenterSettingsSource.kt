/*
 * Declares the settings operations that the storage implementation forwards to: two observable
 * streams, one for every setting and one for the do-not-disturb setting, plus suspending calls to
 * add, update, look up by name and remove.
 */
package com.norletor.smartnotificationui.notificationCenterSettings.storage

import com.norletor.smartnotificationui.notificationCenterSettings.DoNotDisturbSetting
import com.norletor.smartnotificationui.notificationCenterSettings.NotificationCenterSetting

import kotlinx.coroutines.flow.Flow

interface NotificationCenterSettingsSource {
    fun getAllSettings(): Flow<List<NotificationCenterSetting>>
    fun getDoNotDisturbSettings(): Flow<DoNotDisturbSetting>
    suspend fun addSetting(setting: NotificationCenterSetting)
    suspend fun updateSetting(setting: NotificationCenterSetting)
    suspend fun getSettingByName(name: String): NotificationCenterSetting?
    suspend fun removeSetting(setting: NotificationCenterSetting)
    suspend fun removeSettingByName(name: String)
}
