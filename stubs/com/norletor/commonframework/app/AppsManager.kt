// Stand-in for the device maker's commonframework library: AppsManager, the client of the board's
// apps service. This stand-in does the work in-process:
//   - bindToService() "connects" at once: onServiceConnected() is posted to the main thread, and a
//     PACKAGE_ADDED/PACKAGE_REMOVED receiver starts reporting onAppStateChanged() (INSTALLED,
//     UPDATED for a replaced package, DELETED).
//   - requestAllBoardAppsForNotificationCenter() lists the board apps from PackageManager and
//     posts onAllAppsForNotificationCenterRequested() to the main thread. A board app is an
//     installed app that is not a system app, is an updated system app, is a smart app
//     (SMARTPackageManagerUtils.isCoreSmartApp) or has a launcher activity.
//   - An app's notifications-enabled flag is the Settings.Secure int
//     "smart_notifications_enabled_<package>" (1 on, 0 off; missing counts as on), which
//     setNotificationsEnabledForPackage() writes.
// Requests made before bindToService() are dropped, as with an unbound service.
package com.norletor.commonframework.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SMARTPackageManagerUtils
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import com.norletor.commonframework.app.model.AppInfo

class AppsManager {

    interface IAppsManagerListener {
        fun onServiceConnected()
        fun onServiceDisconnected()
        fun onAppStateChanged(appInfo: AppInfo)
        fun onAppStateRequested(appInfo: AppInfo)
        fun onAllAppsRequested(list: MutableList<AppInfo>)
        fun onAllAppsForNotificationCenterRequested(apps: MutableList<AppInfo>)
    }

    private val mainHandler = Handler(Looper.getMainLooper())

    @Volatile
    private var listener: IAppsManagerListener? = null

    @Volatile
    private var context: Context? = null

    private val packageReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val packageName = intent.data?.schemeSpecificPart ?: return
            val replacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)
            when (intent.action) {
                Intent.ACTION_PACKAGE_ADDED -> {
                    val appInfo = findBoardApp(context, packageName, if (replacing) State.UPDATED else State.INSTALLED)
                    appInfo?.let { listener?.onAppStateChanged(it) }
                }
                Intent.ACTION_PACKAGE_REMOVED -> {
                    // A replaced package is reported once, as UPDATED, by the following PACKAGE_ADDED.
                    if (!replacing) {
                        listener?.onAppStateChanged(toAppInfo(context, packageName, State.DELETED))
                    }
                }
            }
        }
    }

    fun setListener(listener: IAppsManagerListener?) {
        this.listener = listener
    }

    fun bindToService(context: Context) {
        if (this.context != null) {
            Log.d(TAG, "Already bound")
            return
        }
        val appContext = context.applicationContext ?: context
        this.context = appContext
        val filter = IntentFilter().apply {
            addAction(Intent.ACTION_PACKAGE_ADDED)
            addAction(Intent.ACTION_PACKAGE_REMOVED)
            addDataScheme("package")
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            appContext.registerReceiver(packageReceiver, filter, Context.RECEIVER_EXPORTED)
        } else {
            appContext.registerReceiver(packageReceiver, filter)
        }
        mainHandler.post { listener?.onServiceConnected() }
    }

    fun requestAllBoardAppsForNotificationCenter() {
        val context = this.context
        if (context == null) {
            Log.w(TAG, "requestAllBoardAppsForNotificationCenter: not bound to the service")
            return
        }
        mainHandler.post {
            val apps = context.packageManager.getInstalledApplications(0)
                .filter { isBoardApp(context, it) }
                .map { toAppInfo(context, it.packageName, State.INSTALLED) }
                .toMutableList()
            listener?.onAllAppsForNotificationCenterRequested(apps)
        }
    }

    fun setNotificationsEnabledForPackage(pkg: String, enabled: Boolean) {
        val context = this.context
        if (context == null) {
            Log.w(TAG, "setNotificationsEnabledForPackage: not bound to the service")
            return
        }
        Settings.Secure.putInt(context.contentResolver, KEY_NOTIFICATIONS_ENABLED_PREFIX + pkg, if (enabled) 1 else 0)
    }

    private fun findBoardApp(context: Context, packageName: String, state: State): AppInfo? {
        val applicationInfo = try {
            context.packageManager.getApplicationInfo(packageName, 0)
        } catch (e: PackageManager.NameNotFoundException) {
            return null
        }
        return if (isBoardApp(context, applicationInfo)) toAppInfo(context, packageName, state) else null
    }

    private fun isBoardApp(context: Context, applicationInfo: ApplicationInfo): Boolean {
        val flags = applicationInfo.flags
        return flags and ApplicationInfo.FLAG_SYSTEM == 0 ||
                flags and ApplicationInfo.FLAG_UPDATED_SYSTEM_APP != 0 ||
                SMARTPackageManagerUtils.isCoreSmartApp(applicationInfo.packageName) ||
                context.packageManager.getLaunchIntentForPackage(applicationInfo.packageName) != null
    }

    private fun toAppInfo(context: Context, packageName: String, state: State): AppInfo {
        val enabled = Settings.Secure.getInt(
            context.contentResolver,
            KEY_NOTIFICATIONS_ENABLED_PREFIX + packageName,
            1
        ) != 0
        return AppInfo(AppInfo.App(packageName, enabled), state)
    }

    companion object {
        private const val TAG = "AppsManager"
        const val KEY_NOTIFICATIONS_ENABLED_PREFIX = "smart_notifications_enabled_"
    }
}
