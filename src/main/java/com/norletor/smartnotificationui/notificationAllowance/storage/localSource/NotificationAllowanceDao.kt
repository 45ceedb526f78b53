/*
 * Room DAO for apps_notification_allowance. Inserts replace a row on a primary-key conflict,
 * updates and deletes match by package_name, and the full table is exposed as a Flow that Room
 * re-emits after changes to that table.
 */
package com.norletor.smartnotificationui.notificationAllowance.storage.localSource

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface NotificationAllowanceDao {
    /**
     * REPLACE means a batch that holds an already stored package overwrites that row rather than
     * failing the insert.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun addApplications(appModels: List<LocalAppNotificationAllowanceModel>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun addApplication(appModel: LocalAppNotificationAllowanceModel)

    @Update
    suspend fun updateApplications(appModels: List<LocalAppNotificationAllowanceModel>)

    @Update
    suspend fun updateApplication(appModel: LocalAppNotificationAllowanceModel)

    @Delete()
    suspend fun removeApplications(appModels: List<LocalAppNotificationAllowanceModel>)

    @Delete()
    suspend fun removeApplication(appModel: LocalAppNotificationAllowanceModel)

    @Query("DELETE FROM apps_notification_allowance WHERE package_name = :packageName")
    suspend fun removeApplicationWithPackageName(packageName: String)

    @Query("SELECT * FROM apps_notification_allowance WHERE package_name = :packageName")
    suspend fun getApplicationByPackageName(packageName: String): LocalAppNotificationAllowanceModel?

    @Query("SELECT * FROM apps_notification_allowance")
    fun getAllApplications(): Flow<List<LocalAppNotificationAllowanceModel>>

    /**
     * Counts non-null package names. Since package_name is the non-null primary key, this equals
     * the row count.
     */
    @Query("SELECT count(package_name) FROM apps_notification_allowance")
    suspend fun getRecordsCount(): Int

}
