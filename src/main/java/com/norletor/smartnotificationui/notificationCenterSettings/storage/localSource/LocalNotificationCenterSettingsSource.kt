/*
 * Connects the settings DAO to the NotificationCenterSettingsSource interface and converts between
 * NotificationCenterSetting and LocalNotificationCenterSetting rows. Reads return Flows that
 * convert each emitted row. Writes and single lookups are suspend calls that switch to the
 * injected IO dispatcher before calling the DAO. The class keeps no state beyond these two
 * dependencies.
 */
package com.norletor.smartnotificationui.notificationCenterSettings.storage.localSource

import com.norletor.smartnotificationui.notificationAllowance.logDebug
import com.norletor.smartnotificationui.notificationCenterSettings.DoNotDisturbSetting
import com.norletor.smartnotificationui.notificationCenterSettings.NotificationCenterSetting
import com.norletor.smartnotificationui.notificationCenterSettings.storage.NotificationCenterSettingsSource
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.withContext

class LocalNotificationCenterSettingsSource(
    private val notificationCenterSettingsDao: NotificationCenterSettingsDao,
    private val dispatcherIO: CoroutineDispatcher,
): NotificationCenterSettingsSource {
    override fun getAllSettings(): Flow<List<NotificationCenterSetting>> {
        logDebug(TAG, "Getting notification center settings")
        // This flow is not moved to dispatcherIO, so it runs in the collector's context. Each
        // emitted list is converted element by element, so an empty list stays empty.
        return  notificationCenterSettingsDao.getAllSettings().map {
                it.map { it.toNotificationCenterSetting() }
            }
    }

    override fun getDoNotDisturbSettings(): Flow<DoNotDisturbSetting> {
        logDebug(TAG, "Getting DoNotDisturb settings")
        // distinctUntilChanged drops equal consecutive rows before conversion, and transformLatest
        // cancels handling of an older row when a newer one arrives. A null row emits nothing, so
        // collectors keep their last setting. The cast throws ClassCastException if the converted
        // row is not a DoNotDisturbSetting.
        return notificationCenterSettingsDao.getDoNotDisturbSettings().distinctUntilChanged().transformLatest {
            if (it != null)
                emit(it.toNotificationCenterSetting() as DoNotDisturbSetting)
        }
    }

    override suspend fun addSetting(setting: NotificationCenterSetting) = withContext(dispatcherIO){
        logDebug(TAG, "Adding setting: $setting")
        notificationCenterSettingsDao.addSetting(setting.toLocalNotificationCenterSetting())
    }

    override suspend fun updateSetting(setting: NotificationCenterSetting) = withContext(dispatcherIO){
        logDebug(TAG, "Updating setting: ${setting.settingName} with value: ${setting.value}")
        notificationCenterSettingsDao.updateSetting(setting.toLocalNotificationCenterSetting())
    }

    /**
     * A missing row returns null without conversion.
     */
    override suspend fun getSettingByName(name: String): NotificationCenterSetting? = withContext(dispatcherIO){
        logDebug(TAG, "Getting setting by name: $name")
        notificationCenterSettingsDao.getSettingByName(name)?.toNotificationCenterSetting()
    }

    override suspend fun removeSetting(setting: NotificationCenterSetting) = withContext(dispatcherIO){
        logDebug(TAG, "Removing setting: $setting")
        notificationCenterSettingsDao.removeSetting(setting.toLocalNotificationCenterSetting())
    }

    /**
     * Deletes by the raw name string instead of converting a whole setting as removeSetting does.
     */
    override suspend fun removeSettingByName(name: String) = withContext(dispatcherIO){
        logDebug(TAG, "Removing setting by name: $name")
        notificationCenterSettingsDao.removeSettingByName(name)
    }

    // Stores the setting under its name's raw value.
    private fun NotificationCenterSetting.toLocalNotificationCenterSetting() =
        LocalNotificationCenterSetting(settingName.value, value)
}

private const val TAG = "LocalNotificationCenterSettingsSource"
