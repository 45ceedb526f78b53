/*
 * Implements NotificationAllowanceSource on top of NotificationAllowanceDao, turning domain models
 * into LocalAppNotificationAllowanceModel rows on the way in and back on the way out. State
 * travels as its string value: toLocalAppNotificationAllowanceModel writes it and
 * toAppNotificationAllowanceModel parses it, so the two mappings must stay in step. Each suspend
 * call logs and then runs its DAO call inside withContext(dispatcherIO). The list Flow is the
 * exception and runs on its collector's context.
 */
package com.norletor.smartnotificationui.notificationAllowance.storage.localSource

import com.norletor.smartnotificationui.notificationAllowance.AppNotificationAllowanceModel
import com.norletor.smartnotificationui.notificationAllowance.logDebug
import com.norletor.smartnotificationui.notificationAllowance.storage.NotificationAllowanceSource
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

private const val TAG = "LocalNotificationAllowanceSource"

class LocalNotificationAllowanceSource (
    private val notificationAllowanceDao: NotificationAllowanceDao,
    private val dispatcherIO: CoroutineDispatcher,
) : NotificationAllowanceSource {
    override fun getAllApplications(): Flow<List<AppNotificationAllowanceModel>> {
        // Logs once when the flow is built, not on each emission. Each list that Room emits is
        // mapped row by row to domain models.
        logDebug(TAG, "Getting all applications")
        return notificationAllowanceDao.getAllApplications().map { list -> list.map { it.toAppNotificationAllowanceModel() } }
    }

    override suspend fun getApplicationByPackageName(packageName: String): AppNotificationAllowanceModel? {
        return withContext(dispatcherIO){
            logDebug(TAG, "Getting application with package name: $packageName")
            notificationAllowanceDao.getApplicationByPackageName(packageName)
                ?.toAppNotificationAllowanceModel()
        }
    }

    override suspend fun addApplication(appModel: AppNotificationAllowanceModel) {
        withContext(dispatcherIO) {
            logDebug(TAG, "Adding new application: ${appModel.packageName}")
            // The DAO insert uses REPLACE, so adding a package that already exists overwrites its
            // row instead of failing.
            notificationAllowanceDao.addApplication(
                appModel.toLocalAppNotificationAllowanceModel()
            )
        }
    }

    override suspend fun addApplications(appModels: List<AppNotificationAllowanceModel>) {
        withContext(dispatcherIO) {
            logDebug(TAG, "Adding new ${appModels.size} applications")
            notificationAllowanceDao.addApplications(
                appModels.map { it.toLocalAppNotificationAllowanceModel() }
            )
        }
    }

    override suspend fun updateApplication(appModel: AppNotificationAllowanceModel) {
        withContext(dispatcherIO) {
            logDebug(TAG, "Updating application: ${appModel.packageName}")
            // Room's @Update matches by primary key, so a model whose package name has no row
            // changes nothing.
            notificationAllowanceDao.updateApplication(
                appModel.toLocalAppNotificationAllowanceModel()
            )
        }
    }

    override suspend fun updateApplications(appModels: List<AppNotificationAllowanceModel>) {
        withContext(dispatcherIO) {
            logDebug(TAG, "Updating ${appModels.size} applications")
            notificationAllowanceDao.updateApplications(
                appModels.map { it.toLocalAppNotificationAllowanceModel() }
            )
        }
    }

    override suspend fun removeApplication(appModel: AppNotificationAllowanceModel) {
        withContext(dispatcherIO) {
            logDebug(TAG, "Removing application: ${appModel.packageName}")
            // @Delete matches rows by primary key, so only the model's packageName decides what is
            // removed.
            notificationAllowanceDao.removeApplication(appModel.toLocalAppNotificationAllowanceModel())
        }
    }

    override suspend fun removeApplications(appModels: List<AppNotificationAllowanceModel>) {
        withContext(dispatcherIO) {
            notificationAllowanceDao.removeApplications(
                appModels.map {
                    // The logging sits inside map, so each app gets one log line, written before
                    // the single batch delete.
                    logDebug(TAG, "Removing application: ${it.packageName}")
                    it.toLocalAppNotificationAllowanceModel()
                }
            )
        }
    }

    override suspend fun removeApplicationWithPackageName(packageName: String) {
        withContext(dispatcherIO) {
            logDebug(TAG, "Removing application: $packageName")
            notificationAllowanceDao.removeApplicationWithPackageName(packageName)
        }
    }

    override suspend fun getRecordsCount(): Int {
        return withContext(dispatcherIO) {
            logDebug(TAG, "Getting records count")
            notificationAllowanceDao.getRecordsCount()
        }
    }

    override suspend fun isAllowanceTableEmpty(): Boolean {
        return withContext(dispatcherIO) {
            logDebug(TAG, "Is Allowance table empty")
            // The nested call re-enters the same dispatcher. An empty table gives a count of 0 and
            // so returns true.
            getRecordsCount() == 0
        }
    }

    /**
     * allowanceState.value is the string that NotificationAllowanceState.fromValue reads back when
     * the row is loaded.
     */
    private fun AppNotificationAllowanceModel.toLocalAppNotificationAllowanceModel() = LocalAppNotificationAllowanceModel(
        packageName = this.packageName,
        isSmartApp = this.isSmartApp,
        allowanceState = this.allowanceState.value
    )
}
