/*
 * Keeps an in-memory store of posted notifications for a notification listener and feeds a
 * notification center and toast UI from it. Incoming notifications go through an app allowance
 * check and are then added to a map keyed by notification key. From that map a newest-first center
 * list and two toast lists are rebuilt. Adds, removes and clears run as coroutines on a one-thread
 * dispatcher, and each ends with notifyChanges, which copies the lists and hands them to listeners
 * on the main thread. startUp must run once, after the three lateinit managers are set; it
 * subscribes to allowance and do-not-disturb flows that post, drop or clear notifications.
 */
package com.norletor.smartnotificationui

import android.app.Notification
import android.app.NotificationManager
import android.os.Build
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import android.util.Log
import com.norletor.smartnotificationui.filtering.NotificationFilter
import com.norletor.smartnotificationui.notificationAllowance.AppNotificationAllowanceModel
import com.norletor.smartnotificationui.notificationAllowance.NotificationAllowanceManager
import com.norletor.smartnotificationui.notificationAllowance.NotificationAllowanceState
import com.norletor.smartnotificationui.notificationAllowance.logDebug
import com.norletor.smartnotificationui.notificationAllowance.logError
import com.norletor.smartnotificationui.notificationCenterSettings.NotificationCenterSettingsManager
import com.norletor.smartnotificationui.notificationCenterSettings.OnOffSettingValue
import com.norletor.smartnotificationui.pendingNotificationCache.InMemoryPendingNotificationsCache
import com.norletor.smartnotificationui.utils.NotificationUtils
import java.io.Closeable
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * A singleton that is also its own coroutine scope, so every launch below shares the supervisor
 * job, the one-thread dispatcher and the logging exception handler.
 */
object NotificationStorage :  CoroutineScope, Closeable {

    /**
     * Extras key under which updateImportance stores the ranking importance; checkImportance and
     * getNotificationPriorityValue read it back on API 26 and higher.
     */
    private const val IMPORTANCE_EXTRA = "Importance"

    /**
     * Milliseconds a toast stays visible before startToastTimer removes it (5000 ms is five
     * seconds).
     */
    private const val TOAST_SHOW_TIME = 5000L

    /**
     * Receives a fresh copy of the newest-first center list after each change.
     */
    interface NotificationChangeListener {
        fun notificationListUpdated(notificationsList: List<StatusBarNotification>)
    }

    /**
     * Receives copies of both toast lists together; a notification at or above high importance
     * appears in both.
     */
    interface ToastsChangeListener {
        fun notificationListUpdated(
            immediateNotifications: List<StatusBarNotification>,
            opportunisticNotifications: List<StatusBarNotification>
        )
    }

    /**
     * Makes startUp run its subscriptions only once, so later calls do not add duplicate
     * collectors.
     */
    private var startUpHappened = false

    private const val TAG = "NotificationStorage"

    // List of notifications. Stores all incoming notifications. Used to store and remove.
    internal val notifications: MutableMap<String, StatusBarNotification> =  mutableMapOf()

    // List of notifications. Used for displaying notifications in Notification Center.
    internal val resultingNotificationsList = mutableListOf<StatusBarNotification>()

    // The storage of single notifications and of group children whose group is not stored yet
    internal val singleNotifications = mutableListOf<SingleNotification>()

    // The storage of group notifications
    private val groupNotifications = mutableListOf<GroupNotification>()

    // The list of immediate notifications. Used for displaying toasts immediately
    internal val immediateNotifications: MutableList<StatusBarNotification> = mutableListOf()

    // The list of opportunistic notifications. Used for displaying opportunistic toasts
    internal val opportunisticNotifications: MutableList<StatusBarNotification> = mutableListOf()

    // The list of keys of removed toast notifications
    internal val removedToastKeys: MutableList<String> = mutableListOf()

    // The map of jobs to hide notifications. Used to show notifications for some amount of time
    internal val removeToastJobs: MutableMap<String, Job> = mutableMapOf()

    var notificationChangedListener: NotificationChangeListener? = null

    var toastsChangedListener: ToastsChangeListener? = null

    /**
     * Must be assigned before startUp or handleIncomingNotification, or Kotlin throws
     * UninitializedPropertyAccessException.
     */
    lateinit var notificationAllowanceManager: NotificationAllowanceManager

    lateinit var notificationCenterSettingsManager: NotificationCenterSettingsManager

    lateinit var notificationManagerWrapper: NotificationManagerWrapper

    /**
     * A supervisor job, so a failing coroutine is logged by the handler without cancelling its
     * siblings or the scope.
     */
    private val supervisorJob = SupervisorJob()
    private val exceptionHandler = CoroutineExceptionHandler { _, thr ->
        Log.e(TAG, "NotificationStorage Error", thr)
    }
    /**
     * A getter rather than a stored value, so it can read storageDispatcher even though that is
     * declared further down.
     */
    override val coroutineContext: CoroutineContext
        get() = supervisorJob + storageDispatcher + exceptionHandler

    // One coroutine at a time, so the launched add and remove paths never change the lists together.
    private val storageDispatcher = Dispatchers.Default.limitedParallelism(1)

    /**
     * Cancelling the scope's job also stops the flow collectors from startUp, and coroutines
     * launched afterwards start cancelled, so the store takes no further changes.
     */
    override fun close() {
        coroutineContext.cancel()
        pendingNotificationsCache.clear()
    }

    internal val pendingNotificationsCache = InMemoryPendingNotificationsCache()

    /**
     * Calling it a second time only logs and returns.
     */
    fun startUp(){
        if (startUpHappened){
            logDebug(TAG, "Start up already happened. Skipping")
            return
        }
        startUpHappened = true

        logDebug(TAG, "Start up")

        // The channel is created before any collector can post a notification through the wrapper.
        notificationManagerWrapper.createNotificationChannel()

        // Each emission is a collection of allowed apps; cached notifications are posted first,
        // and then the cache and the app's prompt notification are dropped so they are not shown
        // twice.
        launch {
            notificationAllowanceManager.allowedApplications.collect { allowedApps ->
                allowedApps.forEach { allowedApp ->
                    val notificationsToPost = getPendingNotificationsForApplication(allowedApp)
                    // Null means no cache was ever created, meaning no notification arrived while
                    // the app was pending.
                    if (notificationsToPost != null) {
                        logDebug(TAG, "Posting pending notifications for application: ${allowedApp.packageName}")
                        postPendingNotifications(notificationsToPost)
                    }
                    // Runs even when nothing was cached, so a cache created without entries is
                    // also removed.
                    removeNotificationsCacheForApplication(allowedApp)
                    removeUANForApplication(allowedApp.packageName)
                }
            }
        }

        // For apps now not allowed, already-posted notifications are taken off the center, along
        // with any cached ones and the app's prompt notification.
        launch {
            notificationAllowanceManager.notAllowedApplications.collect { notAllowedApps ->
                notAllowedApps.forEach { notAllowedApp ->
                    removePostedNotificationsForApplication(notAllowedApp)
                    removeNotificationsCacheForApplication(notAllowedApp)
                    removeUANForApplication(notAllowedApp.packageName)
                }
            }
        }

        // Emissions here are single package names, not app models.
        launch {
            notificationAllowanceManager.deletedApplications.collect { deletedApp ->
                pendingNotificationsCache.removeCacheForApplication(deletedApp)
                removeUANForApplication(deletedApp)
            }
        }

        // Started inside this scope, so its work is cancelled by close like the collectors.
        launch {
            notificationCenterSettingsManager.startUp()
        }

        // Turning the mode on clears notifications; turning it off only lets new ones through
        // again and restores nothing.
        launch {
            notificationCenterSettingsManager.doNotDisturbSettings.collect {
                logDebug(TAG, "Received updated DoNotDisturbSetting: $it. Processing")
                when (it.doNotDisturbMode) {
                    OnOffSettingValue.On -> turnOnDisturbMode()
                    OnOffSettingValue.Off -> turnOffDisturbMode()
                }
            }
        }
    }

    internal fun turnOnDisturbMode() {
        logDebug(TAG, "Disabling notifications")
        NotificationFilter.isNotificationsEnabled = false
        // isNotificationsEnabled is already false here, so in clearAllNotifications every stored
        // notification counts as removable and no delete intents are sent.
        clearAllNotifications()
    }

    internal fun turnOffDisturbMode() {
        logDebug(TAG, "Enabling notifications")
        NotificationFilter.isNotificationsEnabled = true
    }

    /**
     * Returns the replay cache of the app's cached flow, which holds the notifications cached
     * while the app was pending, or null when the app has no cache.
     */
    internal fun getPendingNotificationsForApplication(
        appModel: AppNotificationAllowanceModel
    ): List<StatusBarNotification>? {
        return pendingNotificationsCache.getCachedNotificationsForApplication(appModel.packageName)
            ?.replayCache
    }

    internal fun postPendingNotifications(
        notifications: List<StatusBarNotification>
    ) {
        notifications.forEach {
            // A null ranking map skips updateImportance; on API 26 and higher these count as low
            // importance unless their extras already hold the key, so they do not become toasts.
            addNotification(it, null)
        }
    }

    /**
     * Removal goes through the usual launched removeNotification path, one notification at a time.
     */
    internal fun removePostedNotificationsForApplication(
        appModel: AppNotificationAllowanceModel
    ) {
        logDebug(TAG, "Trying to remove posted notifications for application: ${appModel.packageName}")
        removeAllNotificationsForApplicationAndUpdateUI(appModel.packageName)
    }

    internal fun removeNotificationsCacheForApplication(
        appModel: AppNotificationAllowanceModel
    ) {
        pendingNotificationsCache.removeCacheForApplication(appModel.packageName)
    }

    internal fun removeUANForApplication(packageName: String) {
        notificationManagerWrapper.removeUANForApplication(packageName)
    }

    private fun clearPendingNotificationsCache() {
        logDebug(TAG, "Clearing pending notifications cache")
        pendingNotificationsCache.clear()
    }

    /**
     * Runs on the caller's thread; only addNotification and its follow-up work move onto the
     * storage dispatcher. The Pending branch fills the cache directly on this thread.
     */
    fun handleIncomingNotification(
        sbn: StatusBarNotification,
        rankingMap: NotificationListenerService.RankingMap?
    ) {
        logDebug(TAG, "Handle incoming notification from app: ${sbn.packageName}")
        // Notifications from this package are posted directly, without an allowance lookup.
        if (sbn.packageName == "com.norletor.smartnotificationui") {
            logDebug(TAG, "Received UAN notification. Posting")
            addNotification(sbn, rankingMap)
        } else {
            val appAllowanceState = getApplicationAllowanceState(sbn)

            // A missing state is logged here, and the null branch below then does nothing.
            if (appAllowanceState == null) {
                logError(TAG, "Can't find Notification Settings for application: ${sbn.packageName}. Skipping posting notification")
            }

            when (appAllowanceState) {
                NotificationAllowanceState.Allowed -> {
                    logDebug(TAG, "Received notification from Allowed application. Posting")
                    addNotification(sbn, rankingMap)
                }
                NotificationAllowanceState.NotAllowed -> {
                    logDebug(TAG, "Received notification from NotAllowed application. Skipping")
                }
                // For a pending app the notification is held in that app's cache and is not shown.
                // One prompt notification is offered per package; the allowed collector in startUp
                // later replays the cache.
                NotificationAllowanceState.Pending -> {
                    logDebug(TAG, "Received notification from Pending application. Caching")
                    val packageName = sbn.packageName
                    createNotificationsCacheForApplicationIfNeeded(packageName)
                    pendingNotificationsCache.cacheNotification(sbn)
                    tryPostingUANForApplication(packageName)
                }
                null -> Unit
            }
        }
    }

    private fun createNotificationsCacheForApplicationIfNeeded(packageName: String) {
        pendingNotificationsCache.createCacheForApplicationIfNeeded(packageName)
    }

    /**
     * Null when the allowance manager has no state for the package.
     */
    private fun getApplicationAllowanceState(sbn: StatusBarNotification): NotificationAllowanceState? {
        return notificationAllowanceManager.getAllowanceStateForApp(sbn.packageName)
    }

    /**
     * A stored notification whose id equals the package name's hash code counts as this app's
     * prompt notification, so a second one is not posted.
     */
    private fun tryPostingUANForApplication(packageName: String) {
        if (notifications.values.any { it.id == packageName.hashCode() }) {
            logDebug(TAG, "UAN for application: $packageName already exist. Skipping")
            return
        }

        // A null result from the wrapper stops the posting; nothing is retried.
        val uan = notificationManagerWrapper.createUANForApplication(packageName)
        if (uan == null) {
            logError(TAG, "Can't post UAN for application: $packageName because UAN is null")
            return
        }

        notificationManagerWrapper.postUANForApplication(uan, packageName)
    }

    /**
     * The ranking map is read and the store is mutated inside the launched coroutine, so it runs
     * in order with removals and toast changes.
     */
    private fun addNotification(sbn: StatusBarNotification, rankingMap: NotificationListenerService.RankingMap?) {
        launch {
            if (rankingMap != null) {
                updateImportance(sbn, rankingMap)
            }
            logDebug(TAG, "Adding notification for application: ${sbn.packageName}. Notification priority: ${getNotificationPriorityValue(sbn)}")
            // The key identifies the notification, so re-posting replaces the old entry and
            // returns it, while a new key returns null.
            val previousNotification = notifications.put(sbn.key, sbn)
            // A new or removable notification should not stay marked as a removed toast
            if (previousNotification == null || isNotificationRemovable(sbn)) {
                clearToastRemoveInto(sbn.key)
            }
            // The derived lists are rebuilt from the whole map before listeners are told, so the
            // center and toasts always show the same data.
            updateNotificationData()
            notifyChanges()
        }
    }

    /**
     * Runs on the caller's thread, so the filter reads the map as it is now; each match is then
     * removed in its own launched coroutine.
     */
    private fun removeAllNotificationsForApplicationAndUpdateUI(packageName: String) {
        logDebug(TAG, "Removing all notifications for application: $packageName")
        val notificationsToRemove =
            notifications.values.filter { it.packageName == packageName }

        // No match only logs an error; nothing else changes.
        if (notificationsToRemove.isEmpty()) {
            logError(TAG, "Can't find notifications to remove for application: $packageName")
            return
        }

        notificationsToRemove.forEach {
            removeNotification(it)
        }
    }

    /**
     * Clears the single and group records by notification id and the main map by key, then drops
     * the toast mark and timer so a later notification with the same key starts fresh.
     */
    fun removeNotification(sbn: StatusBarNotification) {
        launch {
            singleNotifications.removeIf { it.sbn.id == sbn.id }
            removeNotificationFromGroup(sbn)
            notifications.remove(sbn.key)
            clearToastRemoveInto(sbn.key)
            updateNotificationData()
            notifyChanges()
        }
    }

    /**
     * The group is found by the notification's group id. If the removed notification is the
     * summary, the whole group goes away; otherwise only the matching child is removed.
     */
    internal fun removeNotificationFromGroup(sbn: StatusBarNotification) {
        val group = groupNotifications.firstOrNull { it.getGroupId() == sbn.notification.group }
        group?.let {
            if (it.summaryNotification.sbn.id == sbn.id) {
                //summary. Should remove all group
                it.removeAllChildNotifications()
                groupNotifications.remove(it)
            } else {
                // just child. remove from group
                it.removeChildNotificationById(sbn.id)
            }
        }
    }

    /**
     * Launched like the add and remove paths, so it never runs alongside them. Only removable
     * notifications are dropped.
     */
    fun clearAllNotifications() = launch {
        logDebug(TAG, "Clearing all notifications")
        // Entries are removed through the iterator so the map can be changed safely while it is
        // walked. The function returns the launched Job.
        val iterator = notifications.iterator()
        while (iterator.hasNext()) {
            val notification = iterator.next().value
            if (isNotificationRemovable(notification)) {
                clearToastRemoveInto(notification.key)

                // Delete intents are sent only while notifications are enabled, that is, for a
                // user clear and not for do-not-disturb.
                if (NotificationFilter.isNotificationsEnabled) {
                    NotificationUtils.sendDeleteIntent(notification)
                }

                iterator.remove()
            }
        }

        // The derived lists are pruned with the same removable rule, not rebuilt, so non-removable
        // notifications stay visible in them.
        clearNotificationsList(resultingNotificationsList)
        clearNotificationsList(immediateNotifications)
        clearNotificationsList(opportunisticNotifications)
        // Pending caches are dropped along with the posted notifications, so apps still pending
        // lose what they had cached.
        clearPendingNotificationsCache()

        notifyChanges()
    }

    /**
     * Marks the key first so later rebuilds keep it out of both toast lists, and cancels any
     * running timer. The center list is not touched.
     */
    fun removeToast(key: String) {
        launch {
            addToastRemoveInto(key)
            immediateNotifications.removeIf { it.key == key }
            opportunisticNotifications.removeIf { it.key == key }

            notifyChanges()
        }
    }

    /**
     * The check and the registration happen on the storage dispatcher, so two calls for one key
     * cannot both start a timer.
     */
    fun startToastTimer(key: String) {
        launch {
            // skip toasts that already have a timer or were already removed
            if (removeToastJobs.containsKey(key) || removedToastKeys.contains(key)) {
                return@launch
            }
            // A child of this scope's job, so close or addToastRemoveInto can cancel it before the
            // delay ends.
            val job = launch {
                delay(TOAST_SHOW_TIME)
                removeToast(key)
            }
            removeToastJobs[key] = job
        }
    }

    /**
     * Only opportunistic keys are marked, but that list holds every notification at default
     * importance or higher, high ones included, so the rebuild clears both toast lists.
     */
    fun removeAllToasts() {
        logDebug(TAG, "Removing all toasts")
        launch {
            opportunisticNotifications.forEach {
                addToastRemoveInto(it.key)
            }
            updateNotificationData()
            notifyChanges()
        }
    }

    /**
     * Unlike notifyChanges, the list is copied inside the main-thread block, when that block runs.
     */
    fun showStoredNotifications() {
        logDebug(TAG, "showStoredNotifications")
        runOnMain { notificationChangedListener?.notificationListUpdated(resultingNotificationsList.toMutableList()) }
    }

    /**
     * Launched in this scope with the dispatcher swapped for Main, so the supervisor job and the
     * exception handler still apply.
     */
    private fun runOnMain(block: suspend CoroutineScope.() -> Unit) = launch(Dispatchers.Main, block = block)

    internal fun notifyChanges() {
        // The copies are taken on the storage dispatcher before switching threads, so later
        // changes do not reach lists already handed to listeners.
        val notifications = resultingNotificationsList.toMutableList()
        val immediateNotifications = immediateNotifications.toMutableList()
        val opportunisticNotifications = opportunisticNotifications.toMutableList()
        runOnMain {
            notificationChangedListener?.notificationListUpdated(notifications)
            toastsChangedListener?.notificationListUpdated(
                immediateNotifications, opportunisticNotifications
            )
        }
    }

    /**
     * Must run on the storage dispatcher, because it clears and refills the shared lists in place.
     */
    internal fun updateNotificationData() {
        // sort notifications, newest first
        val notifications = notifications.values
            .sortedByDescending { it.notification.`when` }
        // set notification data
        resultingNotificationsList.clear()
        resultingNotificationsList.addAll(notifications)

        // set immediate notifications data
        immediateNotifications.clear()
        // Example on API 26 and higher: importance 4 (high) passes both this filter and the
        // opportunistic one, while 3 (default) passes only the opportunistic one.
        immediateNotifications.addAll(notifications
            .filter { checkImportance(it, NotificationManager.IMPORTANCE_HIGH, Notification.PRIORITY_HIGH) }
            .filterNot { removedToastKeys.contains(it.key) })

        // set opportunistic notifications data
        opportunisticNotifications.clear()
        // Keys in removedToastKeys are left out of both toast lists, so dismissed toasts do not
        // come back when the lists are rebuilt.
        opportunisticNotifications.addAll(notifications
            .filter { checkImportance(it, NotificationManager.IMPORTANCE_DEFAULT, Notification.PRIORITY_DEFAULT) }
            .filterNot { removedToastKeys.contains(it.key) })
    }

    /**
     * Copies the ranking importance into the notification's own extras bundle, so later checks
     * need no ranking map.
     */
    internal fun updateImportance(
        sbn: StatusBarNotification,
        rankingMap: NotificationListenerService.RankingMap
    ) {
        // Ranking is filled in place by getRanking, so a new empty instance is needed for each
        // lookup.
        val ranking = NotificationListenerService.Ranking()
        rankingMap.getRanking(sbn.key, ranking)
        sbn.notification.extras.putInt(IMPORTANCE_EXTRA, ranking.importance)
    }


    /**
     * On API 26 and higher it compares the stored importance, and a missing key counts as low.
     * Earlier versions compare the notification's priority field.
     */
    private fun checkImportance(
        sbn: StatusBarNotification,
        impScore: Int,
        priorityScore: Int
    ): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Example: without the extra, LOW (2) is below DEFAULT (3), so a notification posted
            // with a null ranking map never becomes a toast.
            sbn.notification.extras.getInt(IMPORTANCE_EXTRA, NotificationManager.IMPORTANCE_LOW) >= impScore
        } else {
            // Before API 26, PRIORITY_DEFAULT is 0 and PRIORITY_HIGH is 1, so 0 passes only the
            // opportunistic check.
            sbn.notification.priority >= priorityScore
        }
    }

    /**
     * Used only for the log line in addNotification. It throws IllegalArgumentException for any
     * value outside the listed constants, and there the exception handler logs it and the add
     * stops.
     */
    internal fun getNotificationPriorityValue(sbn: StatusBarNotification) =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getNotificationPriorityMessageForSDKVersion26AndHigher(sbn)
        } else {
            getNotificationPriorityMessageForSDKVersion25AndLower(sbn)
        }

    /**
     * A missing importance extra reads as IMPORTANCE_NONE and is reported as None.
     */
    private fun getNotificationPriorityMessageForSDKVersion26AndHigher(sbn: StatusBarNotification): String {
        val rankingValue =
            sbn.notification.extras.getInt(IMPORTANCE_EXTRA, NotificationManager.IMPORTANCE_NONE)

        return when (rankingValue) {
            NotificationManager.IMPORTANCE_NONE -> {
                "None. Ranking value: $rankingValue"
            }
            NotificationManager.IMPORTANCE_MIN -> {
                "Min. Ranking value: $rankingValue"
            }
            NotificationManager.IMPORTANCE_LOW -> {
                "Low. Ranking value: $rankingValue"
            }
            NotificationManager.IMPORTANCE_DEFAULT -> {
                "Default. Ranking value: $rankingValue"
            }
            NotificationManager.IMPORTANCE_HIGH -> {
                "High.  Ranking value: $rankingValue"
            }
            NotificationManager.IMPORTANCE_MAX -> {
                "Max. Ranking value: $rankingValue"
            }
            else -> throw IllegalArgumentException("Can't get notification importance from value: $rankingValue")
        }
    }

    /**
     * Reads the legacy priority field, which runs from PRIORITY_MIN to PRIORITY_MAX.
     */
    private fun getNotificationPriorityMessageForSDKVersion25AndLower(sbn: StatusBarNotification): String {
        val rankingValue = sbn.notification.priority

        return when (rankingValue) {
            Notification.PRIORITY_MIN -> "Min. Ranking value: $rankingValue"
            Notification.PRIORITY_LOW -> "Low. Ranking value: $rankingValue"
            Notification.PRIORITY_DEFAULT -> "Default. Ranking value: $rankingValue"
            Notification.PRIORITY_HIGH -> "High. Ranking value: $rankingValue"
            Notification.PRIORITY_MAX -> "Max. Ranking value: $rankingValue"
            else -> throw IllegalArgumentException("Can't get notification priority from value: $rankingValue")
        }
    }

    /**
     * Undoes a dismissal: the key is no longer filtered out of the toast lists, and any running
     * hide timer is cancelled and dropped.
     */
    internal fun clearToastRemoveInto(key: String) {
        removedToastKeys.remove(key)
        val toastJob = removeToastJobs[key]
        toastJob?.cancel()
        removeToastJobs.remove(key)
    }

    /**
     * Dismisses a toast without a timer: any running timer for the key is cancelled and dropped so
     * it does not fire later.
     */
    internal fun addToastRemoveInto(key: String) {
        // Marked once, so a single clearToastRemoveInto unmarks it.
        if (key !in removedToastKeys) removedToastKeys.add(key)
        val toastJob = removeToastJobs[key]
        toastJob?.cancel()
        removeToastJobs.remove(key)
    }

    /**
     * Keeps non-removable entries in the given list.
     */
    private fun clearNotificationsList(notificationsList: MutableList<StatusBarNotification>) {
        notificationsList.removeAll { isNotificationRemovable(it) }
    }

    /**
     * While do-not-disturb has notifications disabled, even non-clearable notifications count as
     * removable.
     */
    internal fun isNotificationRemovable(sbn: StatusBarNotification): Boolean {
        return sbn.isClearable || !NotificationFilter.isNotificationsEnabled
    }

    /**
     * Picks how a notification is stored in the single and group records. Each constant forwards
     * to a matching helper in the companion, and getStoringStrategy chooses the constant.
     */
    private enum class StoringStrategy() {
        SINGLE_NOTIFICATION {
            override fun store(sbn: StatusBarNotification) {
                storeSingleNotification(sbn)
            }
        },
        NEW_GROUP_SUMMARY {
            override fun store(sbn: StatusBarNotification) {
                storeNewGroupSummary(sbn)
            }
        },
        UPDATED_GROUP_SUMMARY {
            override fun store(sbn: StatusBarNotification) {
                storeUpdatedGroupSummary(sbn)
            }
        },
        CHILD_NOTIFICATION_OF_NOT_EXISTING_GROUP {
            override fun store(sbn: StatusBarNotification) {
                storeChildNotificationOfNotExistingGroup(sbn)
            }
        },
        CHILD_NOTIFICATION_OF_EXISTING_GROUP {
            override fun store(sbn: StatusBarNotification) {
                storeChildNotificationOfExistingGroup(sbn)
            }
        };

        /**
         * Each constant's store changes singleNotifications or groupNotifications on the storage
         * object directly.
         */
        abstract fun store(sbn: StatusBarNotification)

        /**
         * Private, so only the enum constants can call these helpers.
         */
        private companion object {

            private fun storeSingleNotification(sbn: StatusBarNotification) {
                logDebug(TAG, "storeSingleNotification. app: ${sbn.packageName}")
                singleNotifications.add(SingleNotification(sbn))
            }

             private fun storeNewGroupSummary(sbn: StatusBarNotification) {
                logDebug(TAG, "storeNewGroupSummary. app: ${sbn.packageName}")
                // Children that arrived before their summary were kept as single records; they are
                // collected here so the new group starts with them.
                val groupNotifications = singleNotifications
                    .filter { it.getGroupId() == sbn.notification.group }

                logDebug(TAG, "storing new group with ${groupNotifications.size} child notifications found in storage for application: ${sbn.packageName}")
                val summary = SingleNotification(sbn)
                NotificationStorage.groupNotifications.add(
                    GroupNotification(
                        summaryNotification = summary,
                        childNotifications = groupNotifications.toMutableList(),
                    )
                )
                // The children move out of the single records into the group, so no child is
                // stored in both places.
                NotificationStorage.singleNotifications.removeAll(groupNotifications)
            }

            // Only the summary is replaced; the existing children stay. A missing group leaves
            // nothing changed.
            private fun storeUpdatedGroupSummary(sbn: StatusBarNotification) {
                val groupNotification =
                    groupNotifications.firstOrNull { it.getGroupId() == sbn.notification.group }
                groupNotification?.let {
                    logDebug(TAG, "updating group summary for application ${sbn.packageName}")
                    it.summaryNotification = SingleNotification(sbn)
                }
            }

            // With no group to join yet, the child is kept as a single record until
            // storeNewGroupSummary adopts it.
            private fun storeChildNotificationOfNotExistingGroup(sbn: StatusBarNotification) {
                logDebug(TAG, "storing child notification of not-existing group for application: ${sbn.packageName}")
                val notification = SingleNotification(sbn)
                singleNotifications.add(notification)
            }

            // The group is looked up by the notification's group id, and the child is added to the
            // first group that matches.
            private fun storeChildNotificationOfExistingGroup(sbn: StatusBarNotification) {
                val groupNotification = groupNotifications.firstOrNull {
                    logDebug(TAG, "stored group notification's group: ${it.getGroupId()}")
                    it.getGroupId() == sbn.notification.group
                }
                groupNotification?.let {
                    logDebug(TAG, "storing child notification of existing group for application: ${sbn.packageName}")
                    it.addChildNotification(SingleNotification(sbn))
                }
            }
        }
    }

    /**
     * Chooses a strategy from the notification's group fields and from the groups already stored,
     * then stores it.
     */
    private fun addNotificationWithGroupSupport(sbn: StatusBarNotification) {
        logDebug(TAG, "addNotification2")
        val storingStrategy = getStoringStrategy(sbn)
        logDebug(TAG, "storing strategy: $storingStrategy")
        storingStrategy.store(sbn)
    }


    /**
     * Example: a summary whose group id is already among the stored groups gets
     * UPDATED_GROUP_SUMMARY; a child whose group is not stored yet gets
     * CHILD_NOTIFICATION_OF_NOT_EXISTING_GROUP.
     */
    private fun getStoringStrategy(sbn: StatusBarNotification): StoringStrategy {
        return if (getDoesNotBelongToGroup(sbn)) {
            StoringStrategy.SINGLE_NOTIFICATION
        } else {
            // A grouped notification without a group id cannot be placed, so it is rejected with
            // IllegalStateException.
            val groupId = sbn.notification.group
                ?: throw IllegalStateException("Can't handle notification that should belong to group but doesn't have group id")
            val notificationGroup = groupNotifications.firstOrNull { it.getGroupId() == groupId }
            // Whether the notification is a summary decides between a summary strategy and a child
            // strategy; whether its group is already stored decides which of the two.
            if (sbn.isSummary()) {
                if (notificationGroup == null) {
                    StoringStrategy.NEW_GROUP_SUMMARY
                } else {
                    StoringStrategy.UPDATED_GROUP_SUMMARY
                }
            } else {
                if (notificationGroup == null) {
                    StoringStrategy.CHILD_NOTIFICATION_OF_NOT_EXISTING_GROUP
                } else {
                    StoringStrategy.CHILD_NOTIFICATION_OF_EXISTING_GROUP
                }
            }
        }
    }

    /**
     * Notifications outside any group take the single strategy.
     */
    private fun getDoesNotBelongToGroup(sbn: StatusBarNotification) =
        !sbn.isGroup
}
