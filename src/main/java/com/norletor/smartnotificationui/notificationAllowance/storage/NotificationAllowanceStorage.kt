/*
 * Higher-level contract over the allowance records that the app logic uses. It turns AppInfo into
 * stored models with a chosen NotificationAllowanceState, updates states for one app or for all
 * third-party apps, and answers lookups by package name. Some queries, such as isAllowedApp and
 * getAllowanceStateForAppOrNull, are plain non-suspend functions. The shown implementation answers
 * them from an in-memory copy of the last list emitted by getApplications, not from the database.
 */
package com.norletor.smartnotificationui.notificationAllowance.storage

import com.norletor.commonframework.app.model.AppInfo
import com.norletor.smartnotificationui.notificationAllowance.AppNotificationAllowanceModel
import com.norletor.smartnotificationui.notificationAllowance.NotificationAllowanceState
import kotlinx.coroutines.flow.Flow

interface NotificationAllowanceStorage {

    suspend fun saveInitialAppsData(appInfos: List<AppInfo>)

    fun getApplications(): Flow<List<AppNotificationAllowanceModel>>

    fun isAllowedApp(packageName: String): Boolean

    fun isPendingApp(packageName: String): Boolean

    suspend fun updateNotificationsAllowanceStateForApp(packageName: String, state: NotificationAllowanceState)

    suspend fun updateNotificationsAllowanceStateForAllThirdPartyApps(state: NotificationAllowanceState)

    fun getAllowanceStateForAppOrNull(packageName: String): NotificationAllowanceState?

    suspend fun addApplicationWithState(appInfo: AppInfo, state: NotificationAllowanceState)

    suspend fun addApplicationWithPendingState(appInfo: AppInfo)

    suspend fun updateApplications(appModels: List<AppNotificationAllowanceModel>)

    suspend fun addApplications(appModels: List<AppNotificationAllowanceModel>)

    suspend fun updateApplication(appModel: AppNotificationAllowanceModel)

    suspend fun removeApplications(appModels: List<AppNotificationAllowanceModel>)

    suspend fun removeApplication(packageName: String)

    suspend fun isEmpty(): Boolean

    fun getInitialNotificationAllowanceState(appInfo: AppInfo): NotificationAllowanceState

    suspend fun findAppAllowanceModelOrNull(packageName: String): AppNotificationAllowanceModel?

    suspend fun getApplicationsThatAreCachedButNotInUpdate(
        apps: List<AppNotificationAllowanceModel>
    ): List<AppNotificationAllowanceModel>
}
