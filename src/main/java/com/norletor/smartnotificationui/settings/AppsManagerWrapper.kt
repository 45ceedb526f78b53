/*
 * Wraps one AppsManager, which is created, given the internal listener and bound to its service
 * while the wrapper itself is constructed. Each AppsManager callback is logged and then passed to
 * whatever listener is set at that moment, except onAppStateRequested, which is only logged. The
 * two automatic board-app requests run in different orders: after onAllAppsRequested the listener
 * is told first, while on onServiceConnected the request goes out before the listener hears of the
 * connection.
 */
package com.norletor.smartnotificationui.settings

import android.content.Context
import android.util.Log
import com.norletor.commonframework.app.AppsManager
import com.norletor.commonframework.app.model.AppInfo

/*
This AppsManagerWrapper class wraps util class AppsManager without
AppsManager.IAppsManagerListener duplication.
Also, it calls requestAllBoardAppsForNotificationCenter each time when
AppsManager.IAppsManagerListener.onAllAppsRequested or
AppsManager.IAppsManagerListener.onServiceConnected occurs.
*/

class AppsManagerWrapper(
    val context: Context,
    var listener: AppsManagerListener
) {

    /**
     * Must stay declared above appsManager: property initializers run top to bottom, so moving it
     * below would hand setListener a null listener.
     */
    private val appsListener = object : AppsManager.IAppsManagerListener {
        override fun onAllAppsForNotificationCenterRequested(apps: MutableList<AppInfo>) {
            Log.d(TAG, "onAllAppsForNotificationCenterRequested() ${apps.size}")
            listener.onAllAppsForNotificationCenterRequested(apps)
        }

        override fun onAllAppsRequested(list: MutableList<AppInfo>) {
            Log.d(TAG, "onAllAppsRequested() ${list.size}")
            listener.onAllAppsRequested(list)
            requestAllBoardAppsForNotificationCenter()
        }

        override fun onAppStateChanged(appInfo: AppInfo) {
            Log.d(TAG, "onAppStateChanged() $appInfo")
            listener.onAppStateChanged(appInfo)
        }

        override fun onAppStateRequested(appInfo: AppInfo) {
            Log.d(TAG, "onAppStateRequested() $appInfo")
        }

        override fun onServiceConnected() {
            Log.d(TAG, "onServiceConnected()")
            requestAllBoardAppsForNotificationCenter()
            listener.onServiceConnected()
        }

        override fun onServiceDisconnected() {
            Log.d(TAG, "onServiceDisconnected()")
            listener.onServiceDisconnected()
        }
    }

    /**
     * Binding starts during construction. setListener runs first so that appsListener is already
     * attached when bindToService is called.
     */
    private val appsManager = AppsManager().apply {
        setListener(appsListener)
        bindToService(context)
    }

    fun requestAllBoardAppsForNotificationCenter() {
        Log.d(TAG, "requestAllBoardAppsForNotificationCenter")
        appsManager.requestAllBoardAppsForNotificationCenter()
    }

    fun setNotificationsEnabledForPackage(pkg: String, enabled: Boolean) {
        appsManager.setNotificationsEnabledForPackage(pkg, enabled)
    }

    /**
     * Every hook has an empty default, so callers override only the callbacks they care about.
     */
    open class AppsManagerListener {

        open fun onServiceConnected() {

        }

        open fun onServiceDisconnected() {

        }

        open fun onAppStateChanged(appInfo: AppInfo) {

        }

        open fun onAppStateRequested(appInfo: AppInfo?) {

        }

        open fun onAllAppsRequested(appInfos: MutableList<AppInfo>) {

        }

        open fun onAllAppsForNotificationCenterRequested(appInfos: MutableList<AppInfo>) {

        }
    }

    companion object {
        /**
         * Shared by every Log.d call in the wrapper.
         */
        private const val TAG = "NotificationCenterAppsManager"
    }

}
