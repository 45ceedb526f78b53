/*
 * Listens for system notifications and keeps the app's notification storage in step with them.
 * Each posted notification is checked by NotificationFilter and, if allowed, goes into the storage
 * along with the ranking map. Removals go to the storage without filtering. Once the listener
 * connects, a coroutine waits until the allowance manager reports that application settings are
 * ready. It then posts the notifications that were already active, once, through the same filter,
 * and disconnecting cancels that wait.
 */
package com.norletor.smartnotificationui.services

import android.app.NotificationChannelGroup
import android.content.Context
import android.os.UserHandle
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import com.norletor.commonframework.SMARTUserHandle
import com.norletor.smartnotificationui.App
import com.norletor.smartnotificationui.filtering.NotificationFilter
import com.norletor.smartnotificationui.notificationAllowance.logDebug
import com.norletor.smartnotificationui.notificationAllowance.logError
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.launch

private const val TAG = "SMARTNotificationListener"

class NotificationListener(private val appContext: Context) : NotificationListenerService(), CoroutineScope {

    /**
     * Logs failures from coroutines in this scope, such as the settings-ready collection, instead
     * of letting them crash the service.
     */
    private val exceptionHandler = object : AbstractCoroutineContextElement(CoroutineExceptionHandler),
        CoroutineExceptionHandler {
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            logError(TAG, "NotificationsSettingsProvider Error: ", exception)
        }
    }

    /**
     * Read through a getter, so supervisorJob, declared below, is already set by the time launch
     * uses it.
     */
    override val coroutineContext: CoroutineContext get() = supervisorJob + Dispatchers.Default + exceptionHandler

    private val supervisorJob = SupervisorJob()

    init {
        logDebug(TAG, "init. User: ${SMARTUserHandle.getUserHandle()}")
    }

    private var notificationStorage = App.getNotificationStorage(appContext)
    private val notificationAllowanceManager = App.getNotificationAllowanceManager(appContext)
    /**
     * Starts as a plain idle Job, so onListenerDisconnected can cancel it even if the listener
     * never connected.
     */
    private var applicationsSettingsReadyJob: Job = Job()

    override fun onCreate() {
        super.onCreate()
        logDebug(TAG, "onCreate. User: ${SMARTUserHandle.getUserHandle()}")
    }

    override fun onNotificationPosted(sbn: StatusBarNotification?, rankingMap: RankingMap?) {
        super.onNotificationPosted(sbn, rankingMap)
        logDebug(TAG, "onNotificationPosted. User: ${SMARTUserHandle.getUserHandle()}")
        postNotification(sbn, rankingMap)
    }

    /**
     * A null notification is ignored; only notifications that pass the filter reach the storage.
     */
    private fun postNotification(sbn: StatusBarNotification?, rankingMap: RankingMap?) {
        sbn?.apply {
            if (NotificationFilter.notificationAllowed(appContext, this))
                notificationStorage.handleIncomingNotification(this, rankingMap)
        }
    }

    /**
     * Removals skip the filter, so the storage is asked to remove notifications it may never have
     * stored.
     */
    override fun onNotificationRemoved(sbn: StatusBarNotification?) {
        super.onNotificationRemoved(sbn)
        sbn?.let {
            logDebug(TAG, "Notification from package ${it.packageName} was removed by system")
            notificationStorage.removeNotification(it)
        }
    }

    /**
     * Only calls the base implementation; channel group changes are not passed to the storage.
     */
    override fun onNotificationChannelGroupModified(
        pkg: String?,
        user: UserHandle?,
        group: NotificationChannelGroup?,
        modificationType: Int
    ) {
        super.onNotificationChannelGroupModified(pkg, user, group, modificationType)
    }

    override fun onNotificationRankingUpdate(rankingMap: RankingMap?) {
        super.onNotificationRankingUpdate(rankingMap)
    }

    override fun onListenerConnected() {
        super.onListenerConnected()
        logDebug(TAG, "onListenerConnected")

        // Post the already active notifications once, as soon as the application settings are ready
        applicationsSettingsReadyJob = launch {
            // filter { it } lets only true values through and take(1) ends the collection after
            // the first one, so active notifications are posted once per connection and the inner
            // check always holds.
            notificationAllowanceManager.applicationsSettingsReady.filter { it }.take(1).collect { settingsReady ->
                if (settingsReady) {
                    logDebug(TAG, "applicationsSettingsReady. posting active notifications")
                    postActiveNotifications()
                }
            }
        }
    }

    /**
     * Public, and reads activeNotifications and currentRanking from the listener service at call
     * time.
     */
    fun postActiveNotifications() {
        // When the system returns no array of active notifications, nothing is posted and the call
        // just logs.
        if (activeNotifications == null) {
            logDebug(TAG, "Unable to get active notifications.")
            return
        }
        logDebug(TAG, "Posting active notifications")

        // Every active notification gets the same current ranking and goes through
        // postNotification, so the filter applies as it does for newly posted ones.
        activeNotifications.forEach { n -> postNotification(n, currentRanking) }
    }

    override fun onListenerDisconnected() {
        super.onListenerDisconnected()
        logDebug(TAG, "onListenerDisconnected")
        // Stops a wait that is still pending if settings never became ready during this
        // connection; the next connection launches a new one.
        applicationsSettingsReadyJob.cancel()
    }
}
