/*
 * Keeps a per-app notification allowance state (Allowed, NotAllowed or Pending) in storage and
 * reconciles it with app lists passed to handleAllAppsRequest. The storage's application flow
 * feeds the allowed, not-allowed and pending flows and the readiness flag, which is true while the
 * latest emitted list is non-empty. The first handleAllAppsRequest call only seeds an empty
 * storage. Each later call builds an update batch, removes cached apps missing from it, announces
 * their package names on deletedApplications, and saves the batch. Explicit user choices go
 * straight to storage as Allowed or NotAllowed.
 */
package com.norletor.smartnotificationui.notificationAllowance

import com.norletor.commonframework.SMARTUserHandle
import com.norletor.commonframework.app.model.AppInfo
import com.norletor.smartnotificationui.notificationAllowance.NotificationAllowanceState.Allowed
import com.norletor.smartnotificationui.notificationAllowance.NotificationAllowanceState.NotAllowed
import com.norletor.smartnotificationui.notificationAllowance.NotificationAllowanceState.Pending
import com.norletor.smartnotificationui.notificationAllowance.storage.NotificationAllowanceStorage
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach

private const val TAG = "NotificationAllowanceStorage"

class NotificationAllowanceManager internal constructor(
    private val storage: NotificationAllowanceStorage,
    private val dispatcherDefault: CoroutineDispatcher,
) {

    /**
     * Starts true and is cleared by the first handleAllAppsRequest call, so seeding is attempted
     * at most once per manager instance; compareAndSet keeps the flip atomic if two calls race.
     */
    private val initialAppsRequest = AtomicBoolean(true)

    private val _applicationsSettingsReady = MutableStateFlow(false)
    val applicationsSettingsReady: StateFlow<Boolean> = _applicationsSettingsReady

    /**
     * Each emitted list sets the readiness flag, so a later empty list turns it back to false.
     */
    val applications = storage.getApplications().onEach {
        _applicationsSettingsReady.emit(it.isNotEmpty())
    }

    /**
     * A getter, so every access builds a new mapped flow; flowOn moves the filtering and the
     * upstream onEach onto the default dispatcher.
     */
    val allowedApplications: Flow<List<AppNotificationAllowanceModel>> get() {
        return applications.map { apps ->
            filterApplicationsByAllowanceState(apps, NotificationAllowanceState.Allowed)
        }.flowOn(dispatcherDefault)
    }

    val notAllowedApplications: Flow<List<AppNotificationAllowanceModel>> get() {
        return applications.map { apps ->
            filterApplicationsByAllowanceState(apps, NotificationAllowanceState.NotAllowed)
        }.flowOn(dispatcherDefault)
    }

    fun getPendingApplications(): Flow<List<AppNotificationAllowanceModel>> {
        return applications.map { apps ->
            filterApplicationsByAllowanceState(apps, NotificationAllowanceState.Pending)
        }.flowOn(dispatcherDefault)
    }

    private fun filterApplicationsByAllowanceState(
        apps: List<AppNotificationAllowanceModel>,
        state: NotificationAllowanceState
    ) = apps.filter { it.allowanceState == state }


    /**
     * A MutableSharedFlow with no replay or buffer: emit suspends until each active collector
     * takes the name, and names emitted while nothing collects are dropped.
     */
    private val _deletedApplications = MutableSharedFlow<String>()

    val deletedApplications: SharedFlow<String> = _deletedApplications


    suspend fun handleAllAppsRequest(appInfos: List<AppInfo>) = withContext(dispatcherDefault) {
        logDebug(TAG, "Handling allAppsRequest")

        // For later calls, the batch is built before removal because removal compares storage
        // against it, and it is saved only after removal.
        if (!initialAppsRequest.compareAndSet(true, false)) {
            val update = getUpdateBatch(appInfos)
            removeApplicationsThatAreNotInUpdate(update)
            saveAppsDataUpdate(update)
            return@withContext
        }

        // Only the first call reaches here; a non-empty storage keeps its states and the passed
        // list is not used at all.
        if (storage.isEmpty()) {
            logDebug(TAG, "Storage is empty. Saving initial apps data")
            saveInitialAppsData(appInfos)
        } else {
            logDebug(TAG, "Storage is not empty. Skipping initial apps data")
        }
    }

    private suspend fun saveInitialAppsData(appInfos: List<AppInfo>) = withContext(dispatcherDefault) {
        storage.saveInitialAppsData(appInfos)
    }

    /**
     * Yields one model per passed app, in the same order: unknown packages get a fresh model with
     * the storage's initial state, and known ones get their state recomputed from the current
     * notifications flag.
     */
    private suspend fun getUpdateBatch(updatedAppInfos: List<AppInfo>): List<AppNotificationAllowanceModel> {
        return updatedAppInfos.map { updatedAppInfo ->
            val app = storage.findAppAllowanceModelOrNull(updatedAppInfo.app.packageName)
            if (app == null) prepareNewApplicationAppModel(updatedAppInfo)
            else getUpdatedApplicationStateIfNeeded(app, updatedAppInfo)
        }
    }

    private suspend fun removeApplicationsThatAreNotInUpdate(update: List<AppNotificationAllowanceModel>) {
        val removedApps = storage.getApplicationsThatAreCachedButNotInUpdate(update)
        if (removedApps.isEmpty()) return
        logDebug(TAG, "Removing applications that are not in updated list: ${removedApps.size}")
        // Storage is updated before any name is emitted, so a slow collector delays only the
        // announcements, not the deletion itself.
        storage.removeApplications(removedApps)

        removedApps.forEach {
            logDebug(TAG, "Removing application: ${it.packageName}")
            _deletedApplications.emit(it.packageName)
        }
    }

    private suspend fun saveAppsDataUpdate(update: List<AppNotificationAllowanceModel>) = withContext(dispatcherDefault) {
        logDebug(TAG, "Saving apps update")
        storage.addApplications(update)
    }

    /**
     * Synchronous: the initial state comes from storage without suspending, and the model is not
     * saved here.
     */
    private fun prepareNewApplicationAppModel(appInfo: AppInfo): AppNotificationAllowanceModel {
        val initialNotificationAllowanceState = storage.getInitialNotificationAllowanceState(appInfo)
        val appAppModel = appInfo.toAppNotificationAllowanceModelWithState(initialNotificationAllowanceState)
        logDebug(TAG, "Creating app model for new application: $appAppModel")
        return appAppModel
    }

    private suspend fun getUpdatedApplicationStateIfNeeded(
        currentAppModel: AppNotificationAllowanceModel,
        updatedAppInfo: AppInfo
    ): AppNotificationAllowanceModel = withContext(dispatcherDefault) {
        val previousAllowanceState = currentAppModel.allowanceState
        val state =
            calculateAllowanceState(previousAllowanceState, updatedAppInfo.app.areNotificationsEnabled)

        // An unchanged state returns the stored model itself rather than a copy.
        if (state != previousAllowanceState) {
            logDebug(TAG, "Updating NotificationAllowanceState for app ${currentAppModel.packageName}")
            return@withContext currentAppModel.copy(allowanceState = state)
        }

        return@withContext currentAppModel
    }

    /**
     * Pending survives only while notifications stay enabled: Pending with false becomes
     * NotAllowed, and Pending with true stays Pending. Allowed and NotAllowed simply follow the
     * flag, so NotAllowed with true becomes Allowed.
     */
    private fun calculateAllowanceState(
        previousAllowanceState: NotificationAllowanceState,
        isEnabledInUpdate: Boolean
    ) = when (previousAllowanceState) {
        NotificationAllowanceState.Allowed -> calculateNewAllowanceStateForAllowedApp(isEnabledInUpdate)
        NotificationAllowanceState.NotAllowed -> calculateNewAllowanceStateForNotAllowedApp(isEnabledInUpdate)
        NotificationAllowanceState.Pending -> calculateNewAllowanceStateForPendingApp(isEnabledInUpdate)
    }

    private fun calculateNewAllowanceStateForAllowedApp(isEnabledInUpdate: Boolean) =
        if (isEnabledInUpdate) Allowed else NotAllowed          // User disabled notifications in settings
    private fun calculateNewAllowanceStateForNotAllowedApp(isEnabledInUpdate: Boolean) =
        if (isEnabledInUpdate) Allowed else NotAllowed          // User enabled notifications in settings
    private fun calculateNewAllowanceStateForPendingApp(isEnabledInUpdate: Boolean) =
        if (isEnabledInUpdate) Pending else NotAllowed


    suspend fun changeAllowanceStateForApplication(
        packageName: String,
        notificationsEnabled: Boolean,
    ) {
        // User choices write only Allowed or NotAllowed, never Pending.
        val allowanceState = toNotificationsAllowanceState(notificationsEnabled)
        storage.updateNotificationsAllowanceStateForApp(packageName, allowanceState)
    }

    suspend fun changeAllowanceStateForAllThirdPartyApps(
        notificationsEnabled: Boolean,
    ) {
        val allowanceState = toNotificationsAllowanceState(notificationsEnabled)
        storage.updateNotificationsAllowanceStateForAllThirdPartyApps(allowanceState)
    }

    suspend fun addApplicationWithPendingState(appInfo: AppInfo) {
        storage.addApplicationWithPendingState(appInfo)
    }

    /**
     * Re-adding a tracked package keeps its stored state; for example, an app stored as NotAllowed
     * is saved again as NotAllowed. Only packages with no stored state start as Pending.
     */
    suspend fun addApplicationWithCurrentOrPendingState(appInfo: AppInfo) {
        val pkgName = appInfo.app.packageName
        val allowanceState = getAllowanceStateForApp(pkgName)
        if (allowanceState != null) {
            logDebug(TAG, "Adding application that already is tracked. Keeping current allowance state: $allowanceState")
            storage.addApplicationWithState(appInfo, allowanceState)
            return
        }
        addApplicationWithPendingState(appInfo)
    }

    /**
     * The name is emitted after the storage call returns, and the emit suspends as it does for
     * deletions during updates.
     */
    suspend fun removeApplication(packageName: String) {
        storage.removeApplication(packageName)
        _deletedApplications.emit(packageName)
    }

    /**
     * A null result means storage holds no state for the package, which
     * addApplicationWithCurrentOrPendingState treats as untracked.
     */
    fun getAllowanceStateForApp(packageName: String): NotificationAllowanceState? {
        logDebug(TAG, "getAllowanceStateForApp. user: ${SMARTUserHandle.getUserHandle()}")
        return storage.getAllowanceStateForAppOrNull(packageName)
    }

    fun isAllowedApp(packageName: String) = storage.isAllowedApp(packageName)

    fun isPendingApp(packageName: String) = storage.isPendingApp(packageName)

    /**
     * True maps to Allowed and false maps to NotAllowed, so this never yields Pending.
     */
    private fun toNotificationsAllowanceState(enabled: Boolean) = if (enabled) Allowed else NotAllowed
}
