/*
 * Builds the notification panel inside the given root view by inflating the panel layout,
 * attaching it and binding a RecyclerView to a NotificationListAdapter; the adapter and list are
 * then passed to the drawer for swipe handling. Kotlin runs property initializers and init blocks
 * in declaration order, so the view is attached before the list, clear button and shortcut buttons
 * are looked up. The panel installs its own change listener on the notification storage, and each
 * update refreshes the adapter, the drawer's unread badge and the empty-state success badge. Two
 * optional shortcut buttons each launch an external activity and then hide the drawer.
 */
package com.norletor.smartnotificationui.overlay.notification

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.service.notification.StatusBarNotification
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.norletor.commonframework.beta.BetaFeatureHelper
import com.norletor.smartnotificationui.App
import com.norletor.smartnotificationui.NotificationActionListener
import com.norletor.smartnotificationui.NotificationStorage
import com.norletor.smartnotificationui.R
import com.norletor.smartnotificationui.filtering.WhiteListedForegroundServices
import com.norletor.smartnotificationui.notificationAllowance.logDebug
import com.norletor.smartnotificationui.notificationAllowance.logError
import com.norletor.smartnotificationui.overlay.drawer.NotificationDrawer
import com.norletor.smartnotificationui.utils.ConfigUtils

private const val TAG = "NotificationPanel"

private const val TIPS_PACKAGE = "com.norletor.tips"
private const val TIPS_CLASS_NAME = "de.bernd.shandschuh.sparserss.SplitViewActivity"

private const val SCREEN_RECORD_PACKAGE = "com.android.systemui"
private const val SCREEN_RECORD_CLASS_NAME = "$SCREEN_RECORD_PACKAGE.screenrecord.ScreenRecordDialog"
private const val SCREEN_RECORD_FEATURE = "screen_record"

class NotificationPanel(private val drawer: NotificationDrawer,
                        notificationActionListener: NotificationActionListener,
                        rootView: ViewGroup) {

    private val context: Context = rootView.context

    private val notificationsRoot: ViewGroup =
            LayoutInflater.from(context).inflate(R.layout.notification_panel, rootView, false) as ViewGroup

    private val viewManager = LinearLayoutManager(context)
    private val viewAdapter = NotificationListAdapter(notificationActionListener)
    /**
     * Shown only while the notification list is empty; see notificationListUpdated.
     */
    private val successBadge: ViewGroup = notificationsRoot.findViewById(R.id.success_badge)

    /**
     * Inflated with attachToRoot false, so it is attached here by hand; rootView's layout
     * params still apply.
     */
    init {
        rootView.addView(notificationsRoot)
    }

    /**
     * Must be initialized before the second init block below, which hands it to the drawer; moving
     * this property after that block would pass an uninitialized value.
     */
    private val recyclerView = notificationsRoot.findViewById<RecyclerView>(R.id.notifications_list_view).apply {
        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        setHasFixedSize(true)

        // use a linear layout manager
        layoutManager = viewManager

        // specify the adapter
        adapter = viewAdapter
    }

    /**
     * The click only changes storage; the list and badges here change only when storage reports
     * back through notificationListUpdated.
     */
    private val clearButton = notificationsRoot.findViewById<ViewGroup>(R.id.clear).apply {
        setOnClickListener {
            App.getNotificationStorage(context).clearAllNotifications()
        }
    }

    init {
        setTipsAppButton(notificationsRoot.findViewById(R.id.tips))
        setScreenRecordButton(notificationsRoot.findViewById(R.id.screen_record))
        initNotificationListener()
        // Runs last so the swipe detector receives the adapter and the fully configured list.
        drawer.initSwipeGestureDetector(viewAdapter, recyclerView)
    }

    /**
     * The button is visible and clickable only when tips are enabled in config and the explicit
     * component resolves to an installed activity; otherwise it is hidden with no listener.
     */
    private fun setTipsAppButton(tipsButton: ViewGroup) {
        val intent = Intent().apply {
            component = ComponentName(TIPS_PACKAGE, TIPS_CLASS_NAME)
            // Starting an activity from a non-Activity context requires NEW_TASK, and this context
            // comes from rootView rather than from an Activity.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        if (!ConfigUtils.areTipsEnabled(context) || context.packageManager.resolveActivity(intent, 0) == null) {
            tipsButton.visibility = View.GONE
            logDebug(TAG, "Tips app is not installed or feature is disabled")
            return
        }
        tipsButton.visibility = View.VISIBLE
        tipsButton.setOnClickListener {
            // Resolution was checked only at setup, so the start can still fail later; hide()
            // comes after the start, so on failure the drawer stays open and the error is logged.
            try {
                context.startActivity(intent)
                drawer.hide()
            } catch (error: Throwable) {
                logError(TAG, "Tips app not found", error)
            }
        }
    }

    /**
     * When the beta feature is off, the method returns before touching the button, so the button
     * keeps whatever visibility the layout gives it.
     */
    private fun setScreenRecordButton(screenRecordButton: ViewGroup) {
        if (!BetaFeatureHelper.isFeatureEnabled(context, SCREEN_RECORD_FEATURE)) {
            return
        }
        // The package is whitelisted before the activity is resolved, so it stays whitelisted even
        // when the button is then hidden.
        WhiteListedForegroundServices.addToWhitelist(SCREEN_RECORD_PACKAGE)
        val intent = Intent().apply {
            component = ComponentName(SCREEN_RECORD_PACKAGE, SCREEN_RECORD_CLASS_NAME)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        if (context.packageManager.resolveActivity(intent, 0) == null) {
            screenRecordButton.visibility = View.GONE
            logDebug(TAG, "Screen Record is not installed")
            return
        }
        screenRecordButton.visibility = View.VISIBLE
        screenRecordButton.setOnClickListener {
            try {
                context.startActivity(intent)
                drawer.hide()
            } catch (error: Throwable) {
                logError(TAG, "Screen Record app start failed", error)
            }
        }
    }

    private fun setUnreadNotificationsBadgeVisibility(isVisible: Boolean) {
        drawer.showBadge(isVisible)
    }

    private fun setSuccessBadgeVisibility(isVisible: Boolean) {
        successBadge.visibility = if (isVisible) View.VISIBLE else View.GONE
    }

    /**
     * Assigning replaces any listener the storage already held, so only the most recently built
     * panel receives updates.
     */
    private fun initNotificationListener() {
        App.getNotificationStorage(context).notificationChangedListener = object : NotificationStorage.NotificationChangeListener {
            override fun notificationListUpdated(notificationsList: List<StatusBarNotification>) {
                logDebug(TAG, "updateNotificationList")
                viewAdapter.updateList(notificationsList)
                // Exactly one badge is shown: with 3 notifications the unread badge is on and the
                // success badge is gone; with an empty list it is the reverse.
                setUnreadNotificationsBadgeVisibility(notificationsList.isNotEmpty())
                setSuccessBadgeVisibility(notificationsList.isEmpty())
            }
        }
    }

    /**
     * Rebinds every row from the adapter's current list without changing that list.
     */
    fun updateNotificationReceivingTime() {
        viewAdapter.notifyDataSetChanged()
    }
}
