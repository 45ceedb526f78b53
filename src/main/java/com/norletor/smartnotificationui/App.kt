/*
 * Sets up the app's notification-center services once per process and hands them to the rest of
 * the code. onCreate builds the Room database first. It then builds the allowance and settings
 * managers that read from it, the manager wrapper, the shared NotificationStorage object that
 * needs all three, and the keyword blacklist. After that it registers the listener and the cleanup
 * receiver. The companion getters reach these through the application context and build any that
 * are still null. CleanupReceiver clears all stored notifications on a cleanup broadcast, but only
 * for user handle 0 and while the global setting allows it.
 */
package com.norletor.smartnotificationui

import android.app.Activity
import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.provider.Settings

import androidx.room.Room

import com.norletor.commonframework.SMARTUserHandle
import com.norletor.smartnotificationui.filtering.BlacklistedKeywords
import com.norletor.smartnotificationui.notificationAllowance.logDebug
import com.norletor.smartnotificationui.notificationAllowance.logError
import com.norletor.smartnotificationui.notificationAllowance.NotificationAllowanceManager
import com.norletor.smartnotificationui.notificationAllowance.storage.NotificationAllowanceStorageImpl
import com.norletor.smartnotificationui.notificationAllowance.storage.localSource.LocalNotificationAllowanceSource
import com.norletor.smartnotificationui.notificationCenterSettings.NotificationCenterSettingsManager
import com.norletor.smartnotificationui.notificationCenterSettings.storage.NotificationCenterSettingsStorageImpl
import com.norletor.smartnotificationui.notificationCenterSettings.storage.localSource.LocalNotificationCenterSettingsSource
import com.norletor.smartnotificationui.services.NotificationListener
import com.norletor.smartnotificationui.utils.JsonUtils
import com.norletor.smartnotificationui.utils.ReportingUtils

import kotlinx.coroutines.Dispatchers

private const val TAG = "SmartNotificationUI_App"

private const val RESULT_LOG_EXTRAS_KEY = "RESULT_LOG_EXTRAS_KEY"

class App : Application() {

    /**
     * One receiver instance is kept so that onTerminate unregisters the same object that onCreate
     * registered, since Android matches receivers by instance.
     */
    private val cleanupReceiver = CleanupReceiver()

    /**
     * These stay null until their initialize method runs. The companion getters treat null as not
     * yet built and initialize on demand.
     */
    private var notificationAllowanceManager: NotificationAllowanceManager? = null
    private var notificationStorage: NotificationStorage? = null
    private var notificationCenterSettingsManager: NotificationCenterSettingsManager? = null
    private var blacklistedKeywords: BlacklistedKeywords? = null
    private var notificationManagerWrapper: NotificationManagerWrapper? = null

    /**
     * Reading this before initializeNotificationCenterDatabase has run throws
     * UninitializedPropertyAccessException, so the database step must come first in onCreate.
     */
    private lateinit var notificationCenterDatabase: NotificationCenterDatabase
    private lateinit var notificationListener: NotificationListener

    override fun onCreate() {
        super.onCreate()
        ReportingUtils.initReporting(context = this)

        // Order matters here. Both managers take DAOs from the database, and NotificationStorage
        // needs both managers and the wrapper, so moving initializeNotificationStorage above any
        // of them makes its non-null assertions throw.
        initializeNotificationCenterDatabase()
        initializeNotificationAllowanceManager()
        initializeNotificationCenterSettingsManager()
        initializeNotificationManagerWrapper()
        initializeNotificationStorage()
        initializeBlacklistedKeywords()

        // The listener is created only after storage is ready, and is then registered through
        // NotificationProxy with the application context.
        notificationListener = NotificationListener(applicationContext)
        NotificationProxy.registerAsSystemService(
            ns = notificationListener,
            ctx = applicationContext
        )

        // The helper itself skips registration when the current user handle isn't 0.
        CleanupReceiver.registerCleanupReceiverForDefaultUser(this, cleanupReceiver)
    }

    private fun initializeNotificationCenterDatabase() {
        // Room opens the file named here lazily, on the first DAO query rather than at build().
        notificationCenterDatabase = Room.databaseBuilder(
            applicationContext,
            NotificationCenterDatabase::class.java,
            "notification-center-db"
        ).build()
    }

    private fun initializeNotificationManagerWrapper() {
        logDebug(TAG, "Initializing NotificationManagerWrapper")
        notificationManagerWrapper = NotificationManagerWrapper(context = applicationContext)
    }

    private fun initializeNotificationStorage() {
        logDebug(TAG, "Initializing NotificationStorage")

        // Each missing dependency is only logged. Execution continues to the !! assignments below,
        // which throw NullPointerException for any that is still null.
        if (notificationAllowanceManager == null) {
            logError(
                TAG,
                "Can't initialize NotificationStorage because NotificationAllowanceManager is not initialized"
            )
        }
        if (notificationCenterSettingsManager == null) {
            logError(
                TAG,
                "Can't initialize NotificationStorage because NotificationCenterSettingsManager is not initialized"
            )
        }
        if (notificationManagerWrapper == null) {
            logError(
                TAG,
                "Can't initialize NotificationStorage because NotificationManagerWrapper is not initialized"
            )
        }

        // NotificationStorage is a single shared object, so these assignments set global state.
        // startUp runs only after all three are assigned, and the field then points at that same
        // object.
        NotificationStorage.notificationAllowanceManager = notificationAllowanceManager!!
        NotificationStorage.notificationCenterSettingsManager = notificationCenterSettingsManager!!
        NotificationStorage.notificationManagerWrapper = notificationManagerWrapper!!
        NotificationStorage.startUp()
        notificationStorage = NotificationStorage
    }

    private fun initializeNotificationAllowanceManager() {
        logDebug(TAG, "Initializing NotificationAllowanceManager")
        // The storage layers get Dispatchers.IO for database access, while the manager itself gets
        // Dispatchers.Default.
        notificationAllowanceManager = NotificationAllowanceManager(
            storage = NotificationAllowanceStorageImpl(
                localSource = LocalNotificationAllowanceSource(
                    notificationAllowanceDao = notificationCenterDatabase.notificationAllowanceDao(),
                    dispatcherIO = Dispatchers.IO
                ),
                dispatcherIO = Dispatchers.IO
            ),
            dispatcherDefault = Dispatchers.Default
        )
    }

    private fun initializeNotificationCenterSettingsManager() {
        logDebug(TAG, "Initializing NotificationCenterSettingsManager")
        notificationCenterSettingsManager = NotificationCenterSettingsManager(
            storage = NotificationCenterSettingsStorageImpl(
                localSource = LocalNotificationCenterSettingsSource(
                    notificationCenterSettingsDao = notificationCenterDatabase.notificationCenterSettingsDao(),
                    dispatcherIO = Dispatchers.IO
                ),
                dispatcherIO = Dispatchers.IO
            ),
            dispatcherDefault = Dispatchers.Default
        )
    }

    private fun initializeBlacklistedKeywords() {
        logDebug(TAG, "Initializing BlacklistedKeywords")
        // When the assets JSON can't be read, the field stays null. getBlacklistedKeywords then
        // retries the read on each call and throws NullPointerException through !! if it fails
        // again.
        val jsonString = JsonUtils.getJsonStringFromAssets(context = this)
        if (jsonString != null) {
            blacklistedKeywords = BlacklistedKeywords(jsonFileString = jsonString)
        } else {
            logError(TAG, "Initializing BlacklistedKeywords failed. JSON string was null")
        }
    }

    override fun onTerminate() {
        // The ?. skips close when storage was never built.
        notificationStorage?.close()
        CleanupReceiver.unregisterCleanupReceiverForDefaultUser(this, cleanupReceiver)
        super.onTerminate()
    }

    /**
     * Handles the cleanup action of an ordered broadcast. It clears every stored notification and
     * appends its own entry to a text log carried in the result extras, so later receivers and the
     * final result show which receivers ran.
     */
    class CleanupReceiver : BroadcastReceiver() {

        override fun onReceive(context: Context, intent: Intent?) {
            logDebug(TAG, "Received Clean Up action")
            val currentUserId = SMARTUserHandle.getUserHandle()

            // Only user handle 0 is cleaned up. Any other user returns without setting a result,
            // so the incoming result passes on unchanged.
            if (currentUserId != 0) {
                logDebug(
                    TAG,
                    "Skipping cleanup on a non-default userId. Current userId: $currentUserId"
                )
                return
            }

            // The default of 1 means a missing setting counts as enabled. Only an explicit 0
            // disables cleanup.
            val isEnabledForThirdPartyApps =
                Settings.Global.getInt(
                    context.contentResolver,
                    "clean_up_third_party_apps", 1
                )
            if (isEnabledForThirdPartyApps == 0) {
                logDebug(TAG, "Skipping cleanup because it is disabled for third party apps")
                return
            }

            logDebug(TAG, "Clean up happened. Clearing all notifications")
            // Going through the companion getter means storage is built on demand if it is still
            // null.
            App.getNotificationStorage(context).clearAllNotifications()

            // getResultExtras(true) creates an empty Bundle when no earlier receiver set one, and
            // a missing key yields the empty string. Example: with no previous entry, result
            // becomes "<package> receiver (resultCode: -1) -> ", since Activity.RESULT_OK is -1,
            // and the next receiver appends after the arrow.
            val prevResult = getResultExtras(true).getString(RESULT_LOG_EXTRAS_KEY, "")
            val result = "$prevResult${context.applicationContext.packageName} receiver (resultCode: ${Activity.RESULT_OK}) -> "
            val returnExtras = Bundle().apply { putString(RESULT_LOG_EXTRAS_KEY, result) }
            // Passing null clears the result data string, while the code and the extras carry on
            // to lower-priority receivers.
            setResult(Activity.RESULT_OK, null, returnExtras)
        }

        companion object {
            private const val TAG = "NotificationCenter_CleanupReceiver"

            private const val ACTION_CLEANUP = "com.norletor.kappiq.ui.cleunupui.CLEANUP"

            fun registerCleanupReceiverForDefaultUser(
                context: Context,
                cleanupReceiver: CleanupReceiver
            ) {
                // Register and unregister apply the same user check, so they stay paired: a
                // non-default user neither registers nor unregisters.
                if (SMARTUserHandle.getUserHandle() != 0) {
                    logDebug(TAG, "Do not register Clean Up receiver for non-default user")
                    return
                }

                logDebug(TAG, "Registering Clean Up Receiver")
                context.registerReceiver(
                    cleanupReceiver,
                    IntentFilter().apply {
                        addAction(ACTION_CLEANUP)
                        // The priority decides where this receiver runs in the ordered broadcast,
                        // which affects the final result of the broadcast.
                        priority = 15
                    }
                )
            }

            fun unregisterCleanupReceiverForDefaultUser(
                context: Context,
                cleanupReceiver: CleanupReceiver
            ) {
                if (SMARTUserHandle.getUserHandle() != 0) {
                    logDebug(TAG, "Do not unregister Clean Up receiver for non-default user")
                    return
                }

                logDebug(TAG, "Unregistering Clean Up Receiver")
                context.unregisterReceiver(cleanupReceiver)
            }
        }
    }

    companion object {
        /**
         * Each getter casts the application context to App and throws IllegalArgumentException for
         * any other application class. It then builds the member if it is still null. For storage,
         * that rebuild still needs the three managers to be set already.
         */
        fun getNotificationStorage(context: Context): NotificationStorage {
            val app =
                context.applicationContext as? App ?: throw IllegalArgumentException(
                    "Can't get NotificationStorage from context that doesn't have application context"
                )
            if (app.notificationStorage == null) {
                app.initializeNotificationStorage()
            }
            return app.notificationStorage!!
        }

        fun getNotificationAllowanceManager(context: Context): NotificationAllowanceManager {
            val app =
                context.applicationContext as? App ?: throw IllegalArgumentException(
                    "Can't get NotificationAllowanceManager from context that doesn't have application context"
                )
            if (app.notificationAllowanceManager == null) {
                app.initializeNotificationAllowanceManager()
            }
            return app.notificationAllowanceManager!!
        }

        fun getNotificationCenterSettingsManager(context: Context): NotificationCenterSettingsManager {
            val app =
                context.applicationContext as? App ?: throw IllegalArgumentException(
                    "Can't get NotificationCenterSettingsManager from context that doesn't have application context"
                )
            if (app.notificationCenterSettingsManager == null) {
                app.initializeNotificationCenterSettingsManager()
            }
            return app.notificationCenterSettingsManager!!
        }

        /**
         * If the assets JSON still can't be read, initialization leaves the field null and the !!
         * throws NullPointerException.
         */
        fun getBlacklistedKeywords(context: Context): BlacklistedKeywords {
            val app =
                context.applicationContext as? App ?: throw IllegalArgumentException(
                    "Can't get BlacklistedKeywords from context that doesn't have application context"
                )
            if (app.blacklistedKeywords == null) {
                app.initializeBlacklistedKeywords()
            }
            return app.blacklistedKeywords!!
        }
    }
}
