/*
 * Serves a notifications settings page through a content provider: one Do Not Disturb switch, plus
 * one boolean field per smart app and per third-party app, keyed by package name. The first query
 * schedules startUp two seconds later. startUp gets the managers, starts collectors that add or
 * refresh fields, apply the Disturb-driven Disabled flag, push allowance states to the system and
 * hide deleted apps, and registers an IQ-mode observer. Field reads and writes are refused until
 * startUp has finished. update() takes remote manager commands chosen by URI, and
 * AppsManagerWrapperListener forwards app install and delete events to handlers run in this
 * provider's scope.
 */
package com.norletor.smartnotificationui.settings

import android.content.ContentValues
import android.content.SMARTPackageManagerUtils
import android.database.ContentObserver
import android.database.Cursor
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.annotation.StringRes
import androidx.core.os.ConfigurationCompat
import com.norletor.commonframework.SMARTPersistenceSettings
import com.norletor.commonframework.app.State
import com.norletor.commonframework.app.model.AppInfo
import com.norletor.settingsprovider.FieldInfo
import com.norletor.settingsprovider.FieldInfoResource
import com.norletor.settingsprovider.SettingsProviderUtils
import com.norletor.settingsprovider.contracts.SettingsContract
import com.norletor.settingsprovider.fields.VariableFieldAttr
import com.norletor.settingsprovider.providers.BaseSMARTSettingProvider
import com.norletor.smartnotificationui.App
import com.norletor.smartnotificationui.R
import com.norletor.smartnotificationui.notificationAllowance.AppNotificationAllowanceModel
import com.norletor.smartnotificationui.notificationAllowance.NotificationAllowanceManager
import com.norletor.smartnotificationui.notificationAllowance.NotificationAllowanceState
import com.norletor.smartnotificationui.notificationAllowance.isCoreSmartApp
import com.norletor.smartnotificationui.notificationAllowance.isThirdPartyApp
import com.norletor.smartnotificationui.notificationAllowance.logDebug
import com.norletor.smartnotificationui.notificationAllowance.logError
import com.norletor.smartnotificationui.notificationCenterSettings.DoNotDisturbSetting
import com.norletor.smartnotificationui.notificationCenterSettings.NotificationCenterSettingsManager
import com.norletor.smartnotificationui.notificationCenterSettings.OnOffSettingValue
import com.norletor.smartnotificationui.services.NotificationUIService
import com.norletor.smartnotificationui.utils.ConfigUtils
import com.norletor.smartnotificationui.utils.getApplicationLabelOrNull
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlin.coroutines.CoroutineContext

private const val TAG = "NotificationsSettingsProvider"

/**
 * Milliseconds between the first query and the run of startUp.
 */
private const val START_UP_DELAY = 2000L
/**
 * Milliseconds after an apps request before requestAppsOnce lets the next request through.
 */
private const val DELAY_TO_RESET_APPS_REQUEST_COUNTER = 1000L

/**
 * ContentValues keys read by the enable_notifications remote command.
 */
private const val REMOTE_MANAGER_ENABLE_NOTIFICATIONS_KEY_PACKAGE = "package"
private const val REMOTE_MANAGER_ENABLE_NOTIFICATIONS_KEY_ENABLED = "enabled"

/**
 * Return codes of update(). Success only means the command was accepted and its coroutine
 * launched, not that it finished.
 */
private const val REMOTE_MANAGER_SUCCESSFUL_RESULT = 1
private const val REMOTE_MANAGER_FAILED_RESULT = -1

/**
 * Field key of the Do Not Disturb switch. It is registered in setDoNotDisturb but never stored in
 * fieldsAndIds.
 */
private const val ACTION_ALL_NOTIFICATIONS =
    "ACTION_ALL_NOTIFICATIONS"

class NotificationsSettingsProvider : BaseSMARTSettingProvider(R.string.notifications_settings),
    CoroutineScope {

    /**
     * One listener instance is handed to AppsManagerWrapper when startUp creates it.
     */
    private val appsManagerWrapperListener = AppsManagerWrapperListener()

    /**
     * Assigned only in startUp when a context exists. setFieldValue and getFieldValue use it only
     * after startUpHappened is set.
     */
    internal lateinit var notificationAllowanceManager: NotificationAllowanceManager

    private var startUpJob: Job? = null

    /**
     * Null until initializeAppsManager runs in startUp, so each use goes through a safe call and
     * does nothing before then.
     */
    internal var appsManager: AppsManagerWrapper? = null

    // Hashmap that stores applications that are shown on the notification settings page.
    private val fieldsAndIds= ConcurrentHashMap<String, FieldInfoResource>()

    internal lateinit var notificationCenterSettingsManager : NotificationCenterSettingsManager

    /**
     * Set once, at the end of startUp. It gates field reads and writes and stops new startup jobs.
     */
    private val startUpHappened = AtomicBoolean(false)

    /**
     * Handler() binds to the looper of the thread that constructs the provider, so onChange is
     * delivered there. Any change under the IQ mode URI, or its descendants, starts
     * NotificationUIService with false.
     */
    private val noIqObserver = object : ContentObserver(Handler()) {
        override fun onChange(selfChange: Boolean) {
            context?.let {
                NotificationUIService.startService(it, false)
            }
        }
    }

    /**
     * A getter, so supervisorJob and exceptionHandler, declared below, are read at each launch
     * rather than during construction. The SupervisorJob keeps one failed collector from
     * cancelling the others.
     */
    override val coroutineContext: CoroutineContext
        get() = supervisorJob + Dispatchers.Default + exceptionHandler

    /**
     * Receives exceptions thrown in launched coroutines, such as the IllegalArgumentException from
     * the allowance-state conversion. It only logs them, and the failing coroutine ends.
     */
    private val exceptionHandler: CoroutineExceptionHandler = CoroutineExceptionHandler { _, throwable ->
        logError(TAG, "Unhandled exception in coroutine", throwable)
    }
    private val supervisorJob: CompletableJob = SupervisorJob()

    /**
     * Only registers the page icon and the Do Not Disturb field. Managers and collectors wait for
     * startUp, which the first query triggers.
     */
    override fun onCreate(): Boolean {
        super.onCreate()

        logDebug(TAG, "onCreate")

        setDoNotDisturb()

        return true
    }

    override fun query(
        uri: Uri,
        columns: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?
    ): Cursor? {

        // Each query tries to arm startup. Once startUpHappened is true this is a no-op, and the
        // query is answered by the base provider either way.
        launchStartUpWithDelay(START_UP_DELAY)
        return super.query(uri, columns, selection, selectionArgs, sortOrder)
    }

    // Synchronized, since queries arrive on several binder threads at once.
    @Synchronized
    private fun launchStartUpWithDelay(startupDelay: Long) {
        // Example: a query at 0 s launches the job, a query at 1 s finds it active and returns,
        // and startUp runs at 2 s. If a job ends without setting the flag, the next query launches
        // a new one.
        if (!startUpHappened.get()) {
            startUpJob?.let {
                if (it.isActive) {
                    logDebug(TAG, "Startup in progress")
                    return
                }
            }
            startUpJob = launch {
                delay(startupDelay)
                startUp()
            }
        }
    }

    /**
     * Runs from onCreate, so this field exists before any app field is added.
     */
    private fun setDoNotDisturb() {
        setIconResource(R.drawable.ic_notifications)
        addField(FieldInfo.Type.Boolean, ACTION_ALL_NOTIFICATIONS, R.string.do_not_disturb)
            .withIconResource(R.drawable.ic_notifications)
    }

    private fun startUp() {
        // Guards against a second run if two jobs ever reach this point.
        if (startUpHappened.get()) {
            logDebug(
                TAG,
                "Startup already happened. Skipping"
            )
            return
        }

        logDebug(TAG, "Startup")

        // Without a context, no manager is assigned and no collector or observer is started. The
        // flag below is still set.
        context?.let {
            notificationAllowanceManager = App.getNotificationAllowanceManager(it)

            initializeAppsManager()

            notificationCenterSettingsManager = App.getNotificationCenterSettingsManager(it)

            launch {
                val applicationsFlow: Flow<List<AppNotificationAllowanceModel>> = notificationAllowanceManager.applications
                val notificationCenterSettingsDoNotDisturbFlow: Flow<DoNotDisturbSetting> = notificationCenterSettingsManager.doNotDisturbSettings
                // combine emits only after both flows have produced a value, then again on every
                // change of either. So a Disturb change also re-runs collectApplications, and a
                // new app list re-applies the Disabled flag.
                combine(applicationsFlow, notificationCenterSettingsDoNotDisturbFlow) { applications, doNotDisturbSetting ->
                    applications to doNotDisturbSetting
                }.collect { (applications, doNotDisturbSetting) ->
                    collectApplications(applications)
                    // Called after collectApplications so that fields added in this pass also get
                    // the current Disabled flag.
                    handleDoNotDisturbSettingChange(doNotDisturbSetting)
                }
            }

            launch {
                // distinctUntilChanged skips a list equal to the previous one. Each app in a new
                // list has its system flag set again, including apps whose state did not change.
                notificationAllowanceManager.allowedApplications.distinctUntilChanged().collect { applications ->
                    applications.forEach { appModel -> setNotificationsEnabledInSystemBasedOnAllowanceState(appModel) }
                }
            }

            launch {
                notificationAllowanceManager.notAllowedApplications.distinctUntilChanged().collect { applications ->
                    applications.forEach { appModel -> setNotificationsEnabledInSystemBasedOnAllowanceState(appModel) }
                }
            }

            launch {
                // Deleted apps are only hidden. Their field stays in fieldsAndIds.
                notificationAllowanceManager.deletedApplications.collect { packageName ->
                    setFieldInvisibility(packageName, true)
                }
            }

            it.contentResolver.registerContentObserver(
                SMARTPersistenceSettings.getIqModeUri(),
                true,
                noIqObserver
            )
        }

        // Without a context, appsManager is still null here, so no request is made.
        requestAppsOnce()

        // Set after the collectors are launched, though they may not have emitted yet.
        startUpHappened.set(true)

        logDebug(TAG, "end of startUp")
    }

    internal fun collectApplications(applications: List<AppNotificationAllowanceModel>) {
        logDebug(
            TAG,
            "Received updated list of applications. Updating UI"
        )

        // Smart apps are handled before third-party apps, so on first load their fields are added
        // first, each group in alphabetical order.
        val smartAppsList = applications.toSortedAlphabeticallySmartPresentationAppModels()
        val appModelsList = applications.toSortedAlphabeticallyThirdPartyPresentationAppModels()

        // This must be computed before handleAppUpdate runs, because it compares the field count
        // from before this update with the new list size, and looks for apps without a field.
        // For example, 5 existing fields and a list of 6 apps trigger a refresh; updating 5 apps
        // in place does not. A hidden field of a deleted app still counts, so a new app is
        // checked by name as well.
        val uiShouldBeUpdated = uiShouldBeUpdated(smartAppsList + appModelsList)

        smartAppsList.forEach { handleAppUpdate(it) }

        appModelsList.forEach { handleAppUpdate(it) }

        if (uiShouldBeUpdated) {
            logDebug(
                TAG,
                "Number of applications has changed"
            )
            refreshUi()
        }
    }

    /**
     * True if the field count differs from the list size, or any listed package has no field yet.
     */
    private fun uiShouldBeUpdated(apps: List<PresentationAppModel>) =
        fieldsAndIds.size != apps.size || apps.any { !fieldsAndIds.containsKey(it.appModel.packageName) }

    private fun refreshUi() {
        logDebug(TAG, "Refreshing UI")
        // Asks the settings framework to reload the page, so added fields become visible.
        SettingsProviderUtils.refreshUI(context)
    }

    internal fun handleDoNotDisturbSettingChange(doNotDisturbSetting: DoNotDisturbSetting) {
        logDebug(
            TAG,
            "Received updated DoNotDisturbSetting: $doNotDisturbSetting. Processing"
        )
        // Any other mode leaves the current Disabled flags as they are.
        when (doNotDisturbSetting.doNotDisturbMode) {
            OnOffSettingValue.Off -> setDisableStateForAllFields(false)
            OnOffSettingValue.On -> setDisableStateForAllFields(true)
            else -> Unit
        }
    }

    private fun List<AppNotificationAllowanceModel>.toSortedAlphabeticallySmartPresentationAppModels() =
        toSortedAlphabeticallyPresentationAppModels(true)

    private fun List<AppNotificationAllowanceModel>.toSortedAlphabeticallyThirdPartyPresentationAppModels() =
        toSortedAlphabeticallyPresentationAppModels(false)

    /**
     * Keeps the apps whose isSmartApp matches and drops supported non-UI smart apps. It then
     * labels each one and sorts by lowercase label in the current locale, so "beta" and "Alpha"
     * become Alpha, beta.
     */
    private fun List<AppNotificationAllowanceModel>.toSortedAlphabeticallyPresentationAppModels(isSmartApp: Boolean): List<PresentationAppModel> {
        val currentLocale = getCurrentLocaleOrUS()
        return asSequence()
            .filter { it.isSmartApp == isSmartApp }
            .filter { it.isNotSmartNonUIApp() }
            .map {
                // Falls back to the package name when no label is found, so an unlabeled app sorts
                // by its package name.
                val appName = it.packageName.getAppName()
                PresentationAppModel(appName, it)
            }.sortedBy { it.appName.lowercase(currentLocale) }
            .toList()
    }

    private fun AppNotificationAllowanceModel.isNotSmartNonUIApp() =
        !SMARTPackageManagerUtils.isSupportedNonUISmartAppForNotificationCenter(packageName)

    /**
     * Uses the first locale of the current configuration, or Locale.US when there is no context.
     */
    private fun getCurrentLocaleOrUS(): Locale {
        return context?.let {
            val configuration = it.resources.configuration
            ConfigurationCompat.getLocales(configuration).get(0)
        } ?: Locale.US
    }

    private fun initializeAppsManager() {
        context?.let {
            appsManager = AppsManagerWrapper(it, appsManagerWrapperListener)
        }
    }

    /**
     * Does nothing until appsManager exists.
     */
    internal fun setNotificationsEnabledInSystemBasedOnAllowanceState(appModel: AppNotificationAllowanceModel) {
        appsManager?.let {
            val isNotificationsEnabledInSystemForApp = appModel.getNotificationsEnabledSystemStateForApplication()
            logDebug(TAG, "Setting notifications enabled flag in system for app : ${appModel.packageName} to $isNotificationsEnabledInSystemForApp")
            it.setNotificationsEnabledForPackage(appModel.packageName,
                isNotificationsEnabledInSystemForApp)
        }
    }

    /**
     * Only Allowed maps to true and NotAllowed to false. Any other state, Pending for example,
     * throws IllegalArgumentException.
     */
    private fun AppNotificationAllowanceModel.getNotificationsEnabledSystemStateForApplication(): Boolean =
        when (allowanceState) {
            NotificationAllowanceState.Allowed -> true
            NotificationAllowanceState.NotAllowed -> false
            else -> throw IllegalArgumentException("Can't convert allowance state to enabled flag for application: $packageName because it is in state: $allowanceState")
        }

    /**
     * Covers every app field, hidden ones included, but not the Do Not Disturb switch, which is
     * not in the map. Turning Disturb on disables every app toggle.
     */
    private fun setDisableStateForAllFields(value: Boolean) {
        logDebug(TAG, "Setting Disabled state for fields: $value")
        fieldsAndIds.values.forEach {
            it.setFlag(SettingsContract.FieldFlag.Disabled, value)
            notifyFieldChanged(it.ID, VariableFieldAttr.Flags)
        }
    }

    private fun updateFieldInfoForApp(appModel: AppNotificationAllowanceModel) {
        logDebug(TAG, "Updating field info for app: ${appModel.packageName}, allowance state: ${appModel.allowanceState}")

        // Pending shows the pending text. Every other state clears the summary to the empty-state
        // string.
        @StringRes val summaryRes: Int = when (appModel.allowanceState) {
            NotificationAllowanceState.Pending -> R.string.notifications_pending_state
            else -> R.string.notifications_empty_state
        }

        // No-op for a package without a field. The value notification makes the page read
        // getFieldValue again for the new allowance state.
        with(fieldsAndIds[appModel.packageName]) {
            this?.let {
                it.withSummary(summaryRes)
                notifyFieldValueChanged(it.ID)
                notifyFieldChanged(it.ID, VariableFieldAttr.Summary)
            }
        }
    }

    /**
     * The section is disabled when notifications are off in ConfigUtils, or when there is no
     * context.
     */
    override fun isDisabledSection(): Boolean {
        return context?.let { !ConfigUtils.areNotificationsEnabled(it) } ?: true
    }

    override fun setFieldValue(key: String?, value: Any?): Boolean {
        if (!startUpHappened.get()) {
            logError(
                TAG,
                "Can't set field value because startup didn't happen"
            )
            return false
        }
        // A non-Boolean value throws ClassCastException here. After this cast, value is smart-cast
        // to Boolean below.
        value as Boolean

        // The Disturb change is applied asynchronously, and the requested value is returned at
        // once.
        if(key == ACTION_ALL_NOTIFICATIONS) {
            launch {
                notificationCenterSettingsManager.updateSetting(value.toDoNotDisturbSetting())
            }
            return value
        } else if (key != null) {
            // The system flag is set right away while the allowance change runs in a coroutine.
            // The return mirrors the request, so disabling an app returns false even though it was
            // accepted.
            if(fieldsAndIds.containsKey(key)) {
                launch {
                    notificationAllowanceManager.changeAllowanceStateForApplication(
                        key,
                        value
                    )
                }
                appsManager?.setNotificationsEnabledForPackage(key, value)
                return value
            }
        }
        // Reached for a null key or a package that has no field.
        return false
    }

    /**
     * true maps to On and false to Off. handleDoNotDisturbSettingChange reads this back to set the
     * Disabled flags.
     */
    internal fun Boolean.toDoNotDisturbSetting() =
        DoNotDisturbSetting(doNotDisturbMode = if (this) OnOffSettingValue.On else OnOffSettingValue.Off)

    /**
     * Returns a bare Any() before startup or for a null key, the Disturb state for the switch, and
     * otherwise whether the app is Allowed.
     */
    override fun getFieldValue(key: String?): Any {
        if(!startUpHappened.get()) {
            logError(
                TAG,
                "Can't get field value because startup didn't happen"
            )
            return Any() // dummy value
        }
        // Request installed apps at most once a second.
        requestAppsOnce(appsRequestCounter++)

        if (key == null) {
            logDebug(TAG, "Can't get field value for null key")
            return Any() // dummy value
        }

        if (key == ACTION_ALL_NOTIFICATIONS) {
            // With no context this falls through. The key is not in fieldsAndIds, so false is
            // returned.
            context?.let {
                return notificationCenterSettingsManager.isDoNotDisturbSettingOn()
            }
        }

        // Unknown packages read as false without asking the allowance manager.
        if (!fieldsAndIds.containsKey(key)) {
            return false
        }

        return notificationAllowanceManager.getAllowanceStateForApp(key) == NotificationAllowanceState.Allowed
    }

    /**
     * Known packages only get their summary refreshed. The field's name, icon and catalog are set
     * once, when it is added.
     */
    private fun handleAppUpdate(presentationModel: PresentationAppModel) {
        if (fieldsAndIds.containsKey(presentationModel.appModel.packageName)) {
            updateFieldInfoForApp(presentationModel.appModel)
        } else {
            addNewFieldInfo(presentationModel)
        }
    }

    /**
     * The field key is the package name, and it goes into the smart or the installed catalog. The
     * icon is the package's ic_launcher resource, and the pending text is set only if the manager
     * reports the app as pending.
     */
    private fun addNewFieldInfo(presentationModel: PresentationAppModel) {
        val isAppPending = notificationAllowanceManager.isPendingApp(presentationModel.appModel.packageName)
        val catalogId = presentationModel.appModel.getCatalogResourceId()
        val addedField= addField(
            FieldInfo.Type.Boolean,
            presentationModel.appModel.packageName,
            R.string.notifications_settings,
            catalogId
        ).apply {
            name = presentationModel.appName
            withIconResource(presentationModel.appModel.packageName, "ic_launcher")
            if(isAppPending) {
                withSummary(R.string.notifications_pending_state)
            }
        }
        // Storing the field lets later updates, flags, visibility changes and value reads find it.
        fieldsAndIds[presentationModel.appModel.packageName] = addedField
    }

    private fun AppNotificationAllowanceModel.getCatalogResourceId() =  if(isSmartApp) R.string.smart_iq_apps_catalog else R.string.installed_app_catalog

    /**
     * Returns the package name itself when there is no context, no package manager or no label.
     */
    private fun String.getAppName(): String {
        context?.packageManager?.let { packageManager ->
            return packageManager.getApplicationLabelOrNull(this) ?: this
        }
        return this
    }

    internal data class PresentationAppModel(
        val appName: String,
        val appModel: AppNotificationAllowanceModel
    )

    /**
     * Does nothing for an id with no field. The flag change is pushed to the page at once.
     */
    internal fun setFieldInvisibility(fieldId : String, isInvisible : Boolean) {
        fieldsAndIds[fieldId]?.let {
            it.setFlag(
                SettingsContract.FieldFlag.Invisible,
                isInvisible
            )
            notifyFieldChanged(fieldId, VariableFieldAttr.Flags)
        }
    }

    /**
     * getFieldValue increments this and passes the old value. With calls at 0 s and 0.3 s, the
     * first passes 0 and requests apps, and the second passes 1 and is skipped. After the reset at
     * 1 s, the next call passes 0 again.
     */
    private var appsRequestCounter = 0
    private fun requestAppsOnce(counter: Int = 0) {
        // Only the first call since the last reset requests apps; the counter is reset one second later.
        if (counter < 1) {
            logDebug(TAG, "Requesting apps in AppsManager")
            appsManager?.requestAllBoardAppsForNotificationCenter()

            // The reset is posted to the main looper whether or not appsManager exists.
            Handler(Looper.getMainLooper()).postDelayed({
                appsRequestCounter = 0
            }, DELAY_TO_RESET_APPS_REQUEST_COUNTER)
        }
    }

    override fun update(uri: Uri, values: ContentValues?, where: String?, selectionArgs: Array<out String>?): Int {
        // The base provider handles the update first. Its result is discarded and replaced by the
        // code chosen here.
        super.update(uri, values, where, selectionArgs)

        return when (NotificationSettingsUriMatcher.match(uri)) {
            NotificationSettingsUriContentId.EnableNotifications -> handleEnableNotificationCommandFromRemoteManager(values)
            NotificationSettingsUriContentId.DoNotDisturbMode -> handleDoNotDisturbModeCommandFromRemoteManager(values)
            NotificationSettingsUriContentId.NotFound -> REMOTE_MANAGER_FAILED_RESULT
        }
    }

    private fun handleEnableNotificationCommandFromRemoteManager(values: ContentValues?) : Int {
        logDebug(TAG, "Handling enable_notifications command from Remote Manager")
        if(!values.verifyContentValues()) {
            return REMOTE_MANAGER_FAILED_RESULT
        }
        values?.let {
            // Typed casts: an "enabled" value stored as anything but a Boolean, such as the string
            // "true" or the integer 1, becomes null, and the command returns -1.
            val packageName = it.get(REMOTE_MANAGER_ENABLE_NOTIFICATIONS_KEY_PACKAGE) as? String
            val enabled = it.get(REMOTE_MANAGER_ENABLE_NOTIFICATIONS_KEY_ENABLED) as? Boolean
            if (packageName == null) {
                logError(TAG, "Can't execute enable_notifications command because package name is null")
                return REMOTE_MANAGER_FAILED_RESULT
            }
            if (enabled == null) {
                logError(TAG, "Can't execute enable_notifications command because enable notifications flag is null")
                return REMOTE_MANAGER_FAILED_RESULT
            }
            launch {
                handleEnableNotificationCommand(this@NotificationsSettingsProvider, packageName, enabled)
            }
        }
        return REMOTE_MANAGER_SUCCESSFUL_RESULT
    }

    private fun handleDoNotDisturbModeCommandFromRemoteManager(values: ContentValues?) : Int {
        logDebug(TAG, "Handling don_not_disturb_mode command from Remote Manager")
        if(!values.verifyContentValues()) {
            return REMOTE_MANAGER_FAILED_RESULT
        }
        values?.let {
            // Same key text as REMOTE_MANAGER_ENABLE_NOTIFICATIONS_KEY_ENABLED, written inline.
            val enabled = it.get("enabled") as? Boolean
            if (enabled == null) {
                logError(TAG, "Can't execute don_not_disturb_mode command because enable flag is null")
                return REMOTE_MANAGER_FAILED_RESULT
            }
            launch {
                handleDoNotDisturbModeCommand(this@NotificationsSettingsProvider, enabled)
            }
        }
        return REMOTE_MANAGER_SUCCESSFUL_RESULT
    }

    /**
     * Rejects null and empty sets. Whether the needed keys are present is checked by each caller.
     */
    private fun ContentValues?.verifyContentValues() : Boolean {
        if (this == null) {
            logError(TAG, "Can't execute remote command because passed values are null")
            return false
        }
        if (this.size() == 0) {
            logError(TAG, "Can't execute remote command because number of passed values is 0")
            return false
        }
        return true
    }

    /**
     * An inner class so its handlers run in the provider's coroutine scope and can receive the
     * provider itself.
     */
    internal inner class AppsManagerWrapperListener : AppsManagerWrapper.AppsManagerListener() {
        private val tag = "AppsManagerWrapperListener"

        /**
         * The handler runs on Dispatchers.Default, not on the thread that delivered the callback.
         */
        override fun onAllAppsForNotificationCenterRequested(appInfos: MutableList<AppInfo>) {
            super.onAllAppsForNotificationCenterRequested(appInfos)
            logDebug(tag, "AppsManagerListener.onAllAppsForNotificationCenterRequested")
            launch {
                handleAllAppsForNotificationCenterRequested(appInfos, this@NotificationsSettingsProvider)
            }
        }

        override fun onAppStateChanged(appInfo: AppInfo) {
            super.onAppStateChanged(appInfo)
            logDebug(tag, "AppsManagerListener.onAppStateChanged. App: ${appInfo.app.packageName}, state: ${appInfo.state}")
            // INSTALLED adds the app only if it passes the filter below. DELETED hides and removes
            // it, and every other state is ignored.
            when(appInfo.state) {
                State.INSTALLED-> {
                    launch {
                        filterToSupportedSmartAppsAndThirdPartyApps(listOf(appInfo)).forEach {
                            addAndShowApplication(this@NotificationsSettingsProvider, appInfo, it)
                        }
                    }
                }
                State.DELETED -> {
                    launch {
                        hideAndRemoveApplication(this@NotificationsSettingsProvider, appInfo)
                    }
                }
                else -> {}
            }
        }

        /**
         * Keeps third-party apps and core smart apps in their input order. Because of the else-if,
         * an app matching both checks is added once.
         */
        internal fun filterToSupportedSmartAppsAndThirdPartyApps(appInfos: List<AppInfo>): List<AppInfo> {
            logDebug(
                TAG,
                "Filtering supported apps"
            )
            val filtered = mutableListOf<AppInfo>()
            appInfos.forEach {
                if (it.isThirdPartyApp()) {
                    filtered.add(it)
                } else if(it.isCoreSmartApp()) {
                    filtered.add(it)
                }
            }
            return filtered
        }
    }
}
