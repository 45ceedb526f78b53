/*
 * Contract for storing per-app notification allowance records, keyed by package name. Reads come
 * as a Flow of the whole list or as suspend lookups, and writes come as single or batch suspend
 * calls. LocalNotificationAllowanceSource implements it over a Room DAO and runs each suspend call
 * on its IO dispatcher.
 */
package com.norletor.smartnotificationui.notificationAllowance.storage

import com.norletor.smartnotificationui.notificationAllowance.AppNotificationAllowanceModel
import kotlinx.coroutines.flow.Flow

interface NotificationAllowanceSource {

    suspend fun addApplications(appModels: List<AppNotificationAllowanceModel>)

    suspend fun addApplication(appModel: AppNotificationAllowanceModel)

    suspend fun updateApplication(appModel: AppNotificationAllowanceModel)

    suspend fun updateApplications(appModels: List<AppNotificationAllowanceModel>)

    fun getAllApplications(): Flow<List<AppNotificationAllowanceModel>>

    suspend fun getRecordsCount(): Int

    suspend fun isAllowanceTableEmpty(): Boolean

    suspend fun removeApplications(appModels: List<AppNotificationAllowanceModel>)

    suspend fun removeApplication(appModel: AppNotificationAllowanceModel)

    /**
     * Deletes by key alone, while removeApplication needs a full model.
     */
    suspend fun removeApplicationWithPackageName(packageName: String)

    suspend fun getApplicationByPackageName(packageName: String): AppNotificationAllowanceModel?

}
