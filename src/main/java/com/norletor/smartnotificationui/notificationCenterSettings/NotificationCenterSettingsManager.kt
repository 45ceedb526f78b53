/*
 * Wraps NotificationCenterSettingsStorage, logging each suspend call and running it on
 * dispatcherDefault. startUp goes through the default settings and writes the do-not-disturb
 * default, Off, only when no record with that name exists. isDoNotDisturbSettingOn answers from
 * latestDoNotDisturbSetting, which changes only while doNotDisturbSettings is being collected.
 * Until that flow first emits, it reports off.
 */
package com.norletor.smartnotificationui.notificationCenterSettings

import com.norletor.smartnotificationui.notificationAllowance.logDebug
import com.norletor.smartnotificationui.notificationCenterSettings.storage.NotificationCenterSettingsStorage
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.onEach

private const val TAG = "NotificationCenterSettingsManager"

class NotificationCenterSettingsManager(
    private val storage: NotificationCenterSettingsStorage,
    private val dispatcherDefault: CoroutineDispatcher
) {

    /**
     * Passed straight through from storage, with no caching and no dispatcher change.
     */
    val settings: Flow<List<NotificationCenterSetting>> = storage.getAllSettings()
    /**
     * Starts at Off, so isDoNotDisturbSettingOn returns false until doNotDisturbSettings has been
     * collected and has emitted.
     */
    private var latestDoNotDisturbSetting: DoNotDisturbSetting = DoNotDisturbSetting(
        doNotDisturbMode = OnOffSettingValue.Off
    )

    fun isDoNotDisturbSettingOn() =
        latestDoNotDisturbSetting.doNotDisturbMode == OnOffSettingValue.On

    // Caches each emitted value so isDoNotDisturbSettingOn() can answer without suspending.
    val doNotDisturbSettings: Flow<DoNotDisturbSetting> =
        storage.getDoNotDisturbSettings().onEach {
            latestDoNotDisturbSetting = it
        }

    private val defaultSettings = listOf(
        DoNotDisturbSetting(doNotDisturbMode = OnOffSettingValue.Off),
    )

    suspend fun startUp() {
        logDebug(TAG, "Start Up")
        // Only DoNotDisturb has a branch, so a default with any other name is skipped.
        defaultSettings.forEach {
            when (it.settingName) {
                NotificationCenterSettingName.DoNotDisturb -> addDoNotDisturbDefaultSettingIfNeeded()
                else -> Unit
            }
        }
    }

    private suspend fun addDoNotDisturbDefaultSettingIfNeeded() {
        // Because of the as? cast, a stored setting under that name that is not a
        // DoNotDisturbSetting counts as missing, and the default is added in that case too.
        val oldSetting = getSettingByName(
            DO_NOT_DISTURB_SETTING_NAME
        ) as? DoNotDisturbSetting
        if (oldSetting != null) {
            logDebug(
                TAG,
                "There's already the record for do_not_disturb setting: $oldSetting",
            )
        } else {
            val newSetting = DoNotDisturbSetting(
                doNotDisturbMode = OnOffSettingValue.Off
            )
            logDebug(
                TAG,
                "There's no record of do_not_disturb setting. Adding default setting: $newSetting",
            )
            // The new record is Off, which matches the startUp default and the in-memory fallback.
            addSetting(newSetting)
        }
    }

    suspend fun addSetting(setting: NotificationCenterSetting) {
        return withContext(dispatcherDefault) {
            logDebug(TAG, "Adding setting: $setting")
            storage.addSetting(setting)
        }
    }

    suspend fun updateSetting(setting: NotificationCenterSetting) {
        return withContext(dispatcherDefault) {
            logDebug(TAG, "Updating setting: $setting")
            storage.updateSetting(setting)
        }
    }

    suspend fun getSettingByName(name: String): NotificationCenterSetting? {
        return withContext(dispatcherDefault) {
            logDebug(TAG, "Getting setting by name: $name")
            storage.getSettingByName(name)
        }
    }

    suspend fun removeSetting(setting: NotificationCenterSetting): Unit =
        withContext(dispatcherDefault) {
            logDebug(TAG, "Removing setting: $setting")
            storage.removeSetting(setting)
        }

    suspend fun removeSettingByName(name: String): Unit =
        withContext(dispatcherDefault) {
            logDebug(TAG, "Removing setting by name: $name")
            storage.removeSettingByName(name)
        }
}
