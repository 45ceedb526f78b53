/*
 * Runs as a started Android service that owns a notification drawer and a toast drawer, keeps the
 * notification drawer's background on the blurred wallpaper and passes home key presses to a
 * HomeButtonInputReceiver. Callers go through startService or restartService, which send nothing
 * unless ConfigUtils reports notifications enabled. onStartCommand then reads the intent extras to
 * show or hide the drawer, rebuild both drawers or display an error or warning view. The drawers
 * and input receivers are replaced together by createDrawers, so every rebuild must call
 * destroyDrawers first, and onDestroy reverses each step of onCreate.
 */
package com.norletor.smartnotificationui.services

import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.text.TextUtils
import android.view.KeyEvent
import com.norletor.commonframework.input.InputEventFilter
import com.norletor.commonframework.input.SMARTInputReceiver
import com.norletor.smartnotificationui.App
import com.norletor.smartnotificationui.notificationAllowance.logDebug
import com.norletor.smartnotificationui.notificationAllowance.logError
import com.norletor.smartnotificationui.overlay.drawer.NotificationDrawer
import com.norletor.smartnotificationui.overlay.drawer.ToastDrawer
import com.norletor.smartnotificationui.receivers.HomeButtonInputReceiver
import com.norletor.smartnotificationui.utils.ConfigUtils
import com.norletor.smartnotificationui.utils.getStringExtraOrNull
import com.norletor.wallpapers.api.WallpaperApi
import com.norletor.wallpapers.api.WallpaperListener
import com.norletor.wallpapers.api.Which

/**
 * [EXTRA_SHOW] show/hide drawers
 * [EXTRA_RESTART] trigger creation of a new instance of drawers
 */
private const val EXTRA_SHOW = "show"
private const val EXTRA_RESTART = "restart"
private const val NOTIFICATION_PERMISSION_NAME = "enabled_notification_listeners"
private const val TAG = "NotificationUIService"

/**
 * Updates drawers background, listens to home button presses
 */
class NotificationUIService : Service(), WallpaperListener {

    /**
     * Passed to register so the receiver gets only KEYCODE_HOME events.
     */
    private val eventFilter = InputEventFilter.Builder()
        .addKeyCode(KeyEvent.KEYCODE_HOME)
        .build()

    private lateinit var notificationDrawer: NotificationDrawer
    private lateinit var toastDrawer: ToastDrawer
    /**
     * Nullable because SMARTInputReceiver.create can return null; then no home presses arrive and
     * unregisterInputReceiver does nothing.
     */
    private var inputReceiver: SMARTInputReceiver? = null
    private lateinit var homeButtonInputReceiver: HomeButtonInputReceiver

    companion object {

        /**
         * Names the service by package and qualified class name, so the intent is explicit and
         * carries no action.
         */
        private fun getServiceIntent(context: Context): Intent {
            return Intent().apply {
                component = ComponentName(
                    context.applicationContext.packageName,
                    NotificationUIService::class.qualifiedName!!
                )
            }
        }

        /**
         * drawerVisible goes into EXTRA_SHOW, which onStartCommand reads with a default of true.
         */
        fun startService(context: Context, drawerVisible: Boolean) {
            if (ConfigUtils.areNotificationsEnabled(context)) {
                logDebug(TAG, "Starting service")
                context.startService(
                    getServiceIntent(context)
                        .putExtra(EXTRA_SHOW, drawerVisible)
                )
            } else {
                logDebug(TAG, "Attempt to start service -> Notifications are not enabled")
            }
        }

        /**
         * The intent has no EXTRA_SHOW, so onStartCommand's default of true calls show() on the
         * current drawer before the rebuild runs.
         */
        fun restartService(context: Context) {
            if (ConfigUtils.areNotificationsEnabled(context)) {
                logDebug(TAG, "Restarting service")
                context.startService(
                    getServiceIntent(context)
                        .putExtra(EXTRA_RESTART, true)
                )
            } else {
                logDebug(TAG, "Attempt to restart service -> Notifications are not enabled")
            }
        }
    }

    /**
     * Returns null, so clients cannot bind and the service is reached only through start intents.
     */
    override fun onBind(intent: Intent?) = null

    override fun onCreate() {
        super.onCreate()
        logDebug(TAG, "onCreate")
        // Runs before the enabled check below, so the listener entry is written even when the
        // service then stops itself.
        grantNotificationAccessIfNotGranted()
        createDrawers()
        WallpaperApi.getApi(this).startObserving()
        setWallpaper()

        // Checked only after setup, so a disabled service still builds drawers and observes the
        // wallpaper; stopSelf then leads to onDestroy, which tears them down.
        if (!ConfigUtils.areNotificationsEnabled(applicationContext)) {
            logDebug(TAG, "stopping service")
            stopSelf()
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (!ConfigUtils.areNotificationsEnabled(applicationContext)) {
            logDebug(TAG, "Attempt to start service when NC is not enabled")
            // With notifications disabled, every extra is ignored and the base class result is
            // returned instead of START_STICKY.
            return super.onStartCommand(intent, flags, startId)
        }
        super.onStartCommand(intent, flags, startId)
        logDebug(TAG, "onStartCommand $intent")

        intent?.let {
            // An intent without EXTRA_SHOW shows the drawer; only an explicit false hides it.
            if (it.getBooleanExtra(EXTRA_SHOW, true)) {
                notificationDrawer.show()
            } else {
                notificationDrawer.hide()
            }

            // destroyDrawers must come before createDrawers so the old receiver is unregistered
            // before the field is overwritten; stored notifications are replayed only after the
            // new drawers exist.
            if (it.getBooleanExtra(EXTRA_RESTART, false)) {
                destroyDrawers()
                createDrawers()
                App.getNotificationStorage(applicationContext).showStoredNotifications()
            }

            // isEmpty is false only for a non-null, non-empty string, and the non-null assertions
            // below rely on that. For example, error_message "x" with no error_code shows a
            // warning, and adding error_code "42" shows an error view with an empty trace id.
            val errorMessage = it.getStringExtraOrNull("error_message")
            if (!TextUtils.isEmpty(errorMessage)) {
                logDebug(TAG, "onStartCommand $errorMessage")
                val errorCode = it.getStringExtraOrNull("error_code")
                if (!TextUtils.isEmpty(errorCode)) {
                    val traceId = it.getStringExtraOrNull("error_trace_id") ?: ""
                    notificationDrawer.showErrorView(errorCode!!, errorMessage!!, traceId)
                } else {
                    notificationDrawer.showWarningView(errorMessage!!)
                }
            }
        } ?: logError(TAG, "onStartCommand -> intent was null")

        // START_STICKY lets the system recreate the service after it is killed; that restart can
        // bring a null intent, which reaches the logError branch above.
        return START_STICKY
    }

    private fun setWallpaper() {
        val uri = WallpaperApi.getApi(this).getWallpaper(Which.BLURRED)
        notificationDrawer.setDrawerBackground(uri)
    }

    /**
     * Only the blurred wallpaper is forwarded, and the original is ignored.
     */
    override fun onWallpaperChanged(originalWallpaper: Uri?, blurredWallpaper: Uri?) {
        notificationDrawer.onWallpaperChanged(blurredWallpaper)
    }

    /**
     * Stops observing, unregisters input, clears the storage listener, then destroys both drawers.
     */
    override fun onDestroy() {
        WallpaperApi.getApi(this).stopObserving()
        unregisterInputReceiver()
        App.getNotificationStorage(applicationContext).notificationChangedListener = null
        notificationDrawer.unsubscribe(toastDrawer)
        notificationDrawer.destroy()
        toastDrawer.destroy()
        super.onDestroy()
    }

    /**
     * The drawers are built before setWallpaper because setWallpaper writes to notificationDrawer.
     */
    private fun createDrawers() {
        notificationDrawer = NotificationDrawer(applicationContext)
        toastDrawer = ToastDrawer(applicationContext)
        notificationDrawer.subscribe(toastDrawer)
        notificationDrawer.registerCCBListener(toastDrawer)
        setWallpaper()
        registerInputReceiver(applicationContext)
    }

    private fun registerInputReceiver(context: Context) {
        // Each call makes a new receiver and replaces the field, so a receiver registered earlier
        // can only be unregistered before this runs.
        homeButtonInputReceiver = HomeButtonInputReceiver(context)
        inputReceiver = SMARTInputReceiver.create(context).also {
            it?.register(homeButtonInputReceiver, eventFilter)
        }
    }

    private fun destroyDrawers() {
        unregisterInputReceiver()
        notificationDrawer.unsubscribe(toastDrawer)
        notificationDrawer.destroy()
        toastDrawer.destroy()
    }

    private fun unregisterInputReceiver() {
        inputReceiver?.unregister(homeButtonInputReceiver)
    }

    /**
     * Grants this app's [NotificationListener] access to notifications by adding it to the
     * `enabled_notification_listeners` setting, after the listeners already there, when the
     * package isn't listed there yet.
     */
    private fun grantNotificationAccessIfNotGranted() {
        val enabledListeners = Settings.Secure.getString(
            contentResolver,
            NOTIFICATION_PERMISSION_NAME
        )

        // contains is a substring check on the package name. For example, an existing "a/B"
        // becomes "a/B:<package>/<listener class>", and null or empty becomes just
        // "<package>/<listener class>".
        if (enabledListeners == null || !enabledListeners.contains(packageName)) {
            Settings.Secure.putString(
                contentResolver,
                NOTIFICATION_PERMISSION_NAME,
                (if (enabledListeners.isNullOrEmpty()) "" else "$enabledListeners:") +
                    packageName + "/" + NotificationListener::class.qualifiedName
            )
        }
    }
}
