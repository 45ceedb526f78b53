/*
 * Wraps a settings source: each overridden suspending call logs its argument and then runs on the
 * given I/O dispatcher, while both flows pass through unchanged. startUp adds the only logic of
 * its own, seeding a do-not-disturb setting with mode On when none is stored, before waiting for
 * that setting's first emission.
 */
package com.norletor.smartnotificationui.notificationCenterSettings.storage

import com.norletor.smartnotificationui.notificationAllowance.logDebug
import com.norletor.smartnotificationui.notificationCenterSettings.DO_NOT_DISTURB_SETTING_NAME
import com.norletor.smartnotificationui.notificationCenterSettings.DoNotDisturbSetting
import com.norletor.smartnotificationui.notificationCenterSettings.NotificationCenterSetting
import com.norletor.smartnotificationui.notificationCenterSettings.OnOffSettingValue

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.withContext

private const val TAG = "NotificationCenterSettingsStorage"

internal class NotificationCenterSettingsStorageImpl(
    private val localSource: NotificationCenterSettingsSource,
    private val dispatcherIO: CoroutineDispatcher,
) : NotificationCenterSettingsStorage {

    /**
     * Not wrapped in withContext, so the flow runs in the collector's context.
     */
    override fun getAllSettings(): Flow<List<NotificationCenterSetting>> =
        localSource.getAllSettings()

    override fun getDoNotDisturbSettings(): Flow<DoNotDisturbSetting> =
        localSource.getDoNotDisturbSettings()

    /**
     * withContext switches to dispatcherIO and returns the block's result, here whatever
     * localSource.addSetting returns.
     */
    override suspend fun addSetting(setting: NotificationCenterSetting) =
        withContext(dispatcherIO) {
            logDebug(TAG, "Adding setting: $setting")
            localSource.addSetting(setting)
        }

    override suspend fun updateSetting(setting: NotificationCenterSetting) =
        withContext(dispatcherIO) {
            logDebug(TAG, "Updating setting: $setting")
            localSource.updateSetting(setting)
        }

    override suspend fun getSettingByName(name: String): NotificationCenterSetting? =
        withContext(dispatcherIO) {
            logDebug(TAG, "Getting setting by name: $name")
            localSource.getSettingByName(name)
        }

    override suspend fun removeSetting(setting: NotificationCenterSetting) =
        withContext(dispatcherIO) {
            logDebug(TAG, "Removing setting: $setting")
            localSource.removeSetting(setting)
        }

    override suspend fun removeSettingByName(name: String) = withContext(dispatcherIO) {
        logDebug(TAG, "Removing setting by name: $name")
        localSource.removeSettingByName(name)
    }

    /**
     * Suspends until the source emits once, so if it never emits, startUp never returns. The
     * lookup below calls localSource directly, so it runs on the caller's dispatcher.
     */
    suspend fun startUp() {
        // The default is written inside onStart, so the flow is collected up to its first setting.
        getDoNotDisturbSettings().onStart {
            /**
             * check if do not disturb settings are initialized
             * if not, initialize them with default values
             */
            val doNotDisturbSettings =
                localSource.getSettingByName(DO_NOT_DISTURB_SETTING_NAME)
            // `is` binds tighter than `==`, so this is true for null and for a stored setting of
            // any other type. The default is then written through this class's addSetting, so it
            // is logged and runs on dispatcherIO.
            if (doNotDisturbSettings is DoNotDisturbSetting == false)
                addSetting(
                    DoNotDisturbSetting(
                        doNotDisturbMode = OnOffSettingValue.On
                    )
                )
        }.first()
    }
}
