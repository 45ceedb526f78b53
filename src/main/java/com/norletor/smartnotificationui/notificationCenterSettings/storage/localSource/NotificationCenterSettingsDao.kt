/*
 * Room data-access interface for the notification center settings table: the two reads return
 * Flows that Room re-emits whenever the table changes, while writes and name lookups are one-shot
 * suspend calls.
 */
package com.norletor.smartnotificationui.notificationCenterSettings.storage.localSource

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.norletor.smartnotificationui.notificationCenterSettings.DO_NOT_DISTURB_SETTING_NAME
import kotlinx.coroutines.flow.Flow

@Dao
interface NotificationCenterSettingsDao {

    /**
     * Emits null while no row has the given name; the default argument selects the Do Not Disturb
     * setting.
     */
    @Query("SELECT * FROM $NOTIFICATION_CENTER_SETTINGS_TABLE WHERE $SETTING_NAME=:setting")
    fun getDoNotDisturbSettings(setting: String = DO_NOT_DISTURB_SETTING_NAME): Flow<LocalNotificationCenterSetting?>

    @Query("SELECT * FROM $NOTIFICATION_CENTER_SETTINGS_TABLE")
    fun getAllSettings(): Flow<List<LocalNotificationCenterSetting>>

    /**
     * With REPLACE, an insert that collides on a key or unique constraint overwrites the existing
     * row instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun addSetting(setting: LocalNotificationCenterSetting)

    @Delete
    suspend fun removeSetting(setting: LocalNotificationCenterSetting)

    /**
     * LIKE treats % and _ in name as wildcards, so one pattern can match and delete several rows.
     */
    @Query("DELETE FROM $NOTIFICATION_CENTER_SETTINGS_TABLE WHERE $SETTING_NAME LIKE :name")
    suspend fun removeSettingByName(name: String)

    @Query("SELECT * FROM $NOTIFICATION_CENTER_SETTINGS_TABLE WHERE $SETTING_NAME LIKE :name")
    suspend fun getSettingByName(name: String): LocalNotificationCenterSetting

    @Update
    suspend fun updateSetting(setting: LocalNotificationCenterSetting)
}
