/*
 * Keeps allowance records through a NotificationAllowanceSource and mirrors the latest stored list
 * in _allApps. That copy is refreshed only while getApplications() is collected. Every synchronous
 * query, findAppAllowanceModelOrNull, the per-app update and the all-third-party update read what
 * that collection last saw, which is an empty list before the first emission. Writes go straight
 * to the source, and the cache catches up when the source's flow emits again.
 */
package com.norletor.smartnotificationui.notificationAllowance.storage

import com.norletor.commonframework.app.model.AppInfo
import com.norletor.smartnotificationui.notificationAllowance.AppNotificationAllowanceModel
import com.norletor.smartnotificationui.notificationAllowance.NotificationAllowanceState
import com.norletor.smartnotificationui.notificationAllowance.isCoreSmartApp
import com.norletor.smartnotificationui.notificationAllowance.isThirdPartyApp
import com.norletor.smartnotificationui.notificationAllowance.logDebug
import com.norletor.smartnotificationui.notificationAllowance.toAppNotificationAllowanceModelWithState
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.onEach

private const val TAG = "NotificationAllowanceStorage"

internal class NotificationAllowanceStorageImpl(
    private val localSource: NotificationAllowanceSource,
    private val dispatcherIO: CoroutineDispatcher,
) : NotificationAllowanceStorage {

    /**
     * Last list seen by a collector of getApplications. It starts empty and is replaced whole,
     * never merged.
     */
    private var _allApps: List<AppNotificationAllowanceModel> = emptyList()

    /**
     * Each emission overwrites _allApps as a side effect, so the cache-based methods see data only
     * once this flow has an active collector. flowOn moves upstream work, including the cache
     * write, onto dispatcherIO.
     */
    override fun getApplications(): Flow<List<AppNotificationAllowanceModel>> =
        localSource.getAllApplications()
            .onEach { storedApps -> _allApps = storedApps }
            .flowOn(dispatcherIO)


    override suspend fun saveInitialAppsData(appInfos: List<AppInfo>): Unit = withContext(dispatcherIO) {
        logDebug(TAG, "Saving initial apps data")
        // Each AppInfo gets its state from getInitialNotificationAllowanceState. The DAO inserts
        // with REPLACE, so a package that is already stored is overwritten with the recomputed
        // state.
        val appAllowanceDataList = appInfos.map { appInfo ->
            appInfo.toAppNotificationAllowanceModelWithState(
                state = getInitialNotificationAllowanceState(appInfo),
            )
        }
        localSource.addApplications(appAllowanceDataList)
    }


    override fun getInitialNotificationAllowanceState(
        appInfo: AppInfo,
    ): NotificationAllowanceState = with(appInfo) {
        // The rules apply in order and disabled notifications win: a core smart app with
        // notifications off is stored as NotAllowed. An enabled core smart app gets Allowed, and
        // every other enabled app gets Pending.
        return if (app.areNotificationsEnabled.not()) NotificationAllowanceState.NotAllowed
        else if (isCoreSmartApp()) NotificationAllowanceState.Allowed
        else NotificationAllowanceState.Pending
    }


    override suspend fun updateNotificationsAllowanceStateForAllThirdPartyApps(
        state: NotificationAllowanceState,
    ): Unit = withContext(dispatcherIO) {
        logDebug(TAG, "Saving NotificationAllowanceState: $state state for all 3rd party apps")
        // Built from the cache, not the database. Only third-party apps already in _allApps are
        // updated, and an empty cache sends an empty list to the source.
        val updatedApps = _allApps.asSequence()
            .filter { it.isThirdPartyApp() }
            .map { it.copy(allowanceState = state) }
            .toList()

        localSource.updateApplications(updatedApps)
    }


    override suspend fun updateNotificationsAllowanceStateForApp(
        packageName: String,
        state: NotificationAllowanceState,
    ): Unit = withContext(dispatcherIO) {
        // Pending can only come from the add paths. Asking for it here makes require throw
        // IllegalArgumentException before any lookup.
        throwExceptionIfStateIsPending(packageName, state)

        // The lookup searches _allApps ignoring case, so an app that is stored but not yet emitted
        // to a collector is reported as missing.
        val applicationToUpdate = findAppAllowanceModelOrNull(packageName)
        if (applicationToUpdate != null) {
            logDebug(TAG, "Updating NotificationAllowanceState: $state for app: $packageName")
            // Sets the state on the cached instance itself, so isAllowedApp and the other
            // in-memory queries see it before the database flow emits again. The copy is what gets
            // written.
            applicationToUpdate.allowanceState = state
            val updatedApplication = applicationToUpdate.copy(allowanceState = state)
            localSource.updateApplication(updatedApplication)
        } else {
            logDebug(TAG, "$packageName is missing. Can't update allowance state")
        }
    }


    override suspend fun findAppAllowanceModelOrNull(packageName: String): AppNotificationAllowanceModel? =
        withContext(dispatcherIO) {
            // Returns the first cached entry whose package name matches ignoring case.
            _allApps.find { it.packageName.equals(packageName, ignoreCase = true) }
        }


    private fun throwExceptionIfStateIsPending(packageName: String, state: NotificationAllowanceState) {
        require(state != NotificationAllowanceState.Pending) {
            "Can't set Pending allowance state for application $packageName"
        }
    }


    /**
     * Same as addApplicationWithState with Pending.
     */
    override suspend fun addApplicationWithPendingState(appInfo: AppInfo): Unit = withContext(dispatcherIO) {
        addApplicationWithState(appInfo, NotificationAllowanceState.Pending)
    }

    override suspend fun addApplicationWithState(
        appInfo: AppInfo,
        state: NotificationAllowanceState,
    ): Unit = withContext(dispatcherIO) {
        logDebug(TAG, "Adding application : ${appInfo.app.packageName} with state: $state")
        val roomAppInfo = appInfo.toAppNotificationAllowanceModelWithState(state)
        localSource.addApplication(roomAppInfo)
    }


    /**
     * Should be used to add a batch of new applications.
     * @see addApplicationWithState
     */
    override suspend fun addApplications(appModels: List<AppNotificationAllowanceModel>): Unit = withContext(
        dispatcherIO,
    ) {
        logDebug(TAG, "Adding a batch of ${appModels.size} new applications")
        localSource.addApplications(appModels)
    }

    /**
     * Should be used to update the application state.
     * @see updateApplications
     */
    override suspend fun updateApplication(appModel: AppNotificationAllowanceModel): Unit = withContext(
        dispatcherIO,
    ) {
        logDebug(TAG, "Updating application : ${appModel.packageName} with state: ${appModel.allowanceState}")
        localSource.updateApplication(appModel)
    }


    /**
     * Should be used to update a batch of applications.
     * @see updateApplication
     */
    override suspend fun updateApplications(appModels: List<AppNotificationAllowanceModel>): Unit = withContext(dispatcherIO) {
        logDebug(TAG, "Updating a batch of ${appModels.size} applications")
        localSource.updateApplications(appModels)
    }

    override suspend fun removeApplication(packageName: String): Unit = withContext(dispatcherIO) {
        logDebug(TAG, "Removing application: $packageName")
        localSource.removeApplicationWithPackageName(packageName)
    }


    /**
     * Should be used to remove a batch of applications.
     */
    override suspend fun removeApplications(appModels: List<AppNotificationAllowanceModel>): Unit = withContext(dispatcherIO) {
        logDebug(TAG, "Removing ${appModels.size} applications")
        localSource.removeApplications(appModels)
    }


    override fun isAllowedApp(packageName: String): Boolean = isAppInState(packageName, NotificationAllowanceState.Allowed)


    override fun isPendingApp(packageName: String): Boolean = isAppInState(packageName, NotificationAllowanceState.Pending)


    private fun isAppInState(packageName: String, state: NotificationAllowanceState): Boolean {
        // Comparison is exact and case-sensitive, unlike in findAppAllowanceModelOrNull and
        // getAllowanceStateForAppOrNull. One cached entry must match both the package name and the
        // state.
        val app = _allApps.find { it.packageName == packageName && it.allowanceState == state }
        return app != null
    }


    /**
     * @return null if not found
     */
    override fun getAllowanceStateForAppOrNull(packageName: String): NotificationAllowanceState? {
        logDebug(TAG, "Getting allowance state for app: $packageName")
        // Reads only the cache and ignores case. It returns null both when the package is absent
        // and before getApplications has emitted.
        return _allApps.find { it.packageName.equals(packageName, ignoreCase = true) }?.allowanceState
    }


    override suspend fun isEmpty(): Boolean = withContext(dispatcherIO) {
        // Asks the database rather than the cache, so the answer does not depend on
        // getApplications having been collected.
        localSource.isAllowanceTableEmpty()
    }


    override suspend fun getApplicationsThatAreCachedButNotInUpdate(
        apps: List<AppNotificationAllowanceModel>,
    ): List<AppNotificationAllowanceModel> {
        // Example: the cache holds a, b and c and apps holds b, c and d, so the result is [a].
        // Matching is case-sensitive and runs on the caller's context with no dispatcher switch.
        val packageNamesFromUpdate = apps.map { it.packageName }
        return _allApps.filter { it.packageName !in packageNamesFromUpdate }
    }
}
