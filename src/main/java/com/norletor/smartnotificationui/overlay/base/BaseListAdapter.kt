/*
 * Base for RecyclerView adapters of StatusBarNotification items that turns swipes, clicks and
 * notification action buttons into calls on one shared OnNotificationActionListener. Subclasses
 * supply getItem and bind their views through setButton and setOnClickGestureDetector, whose
 * callbacks capture the sbn so each event reports the notification the view was bound with.
 */
package com.norletor.smartnotificationui.overlay.base

import android.app.Notification
import android.os.Build
import android.service.notification.StatusBarNotification
import android.view.View
import android.widget.Button
import androidx.recyclerview.widget.RecyclerView
import com.norletor.smartnotificationui.OnNotificationActionListener
import com.norletor.smartnotificationui.notificationAllowance.logDebug
import com.norletor.smartnotificationui.utils.NotificationAction
import com.norletor.smartnotificationui.utils.NotificationClickGestureDetector

private const val TAG = "Notification_BaseListAdapter"

abstract class BaseListAdapter(
    protected var listener: OnNotificationActionListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    abstract fun getItem(position: Int): StatusBarNotification

    fun sendOnSwipeGesture(sbn: StatusBarNotification) {
        listener.onAction(NotificationAction.SWIPE, sbn)
    }

    protected fun setButton(
        sbn: StatusBarNotification,
        buttonView: Button,
        buttonOrder: Int,
        notificationAction: NotificationAction,
    ) {
        val actions: Array<Notification.Action?>? = sbn.notification.actions

        // A notification with two actions hides the TERTIARY (index 2) button; the click listener
        // is cleared too, so a recycled view cannot fire for an earlier notification.
        if(actions == null || buttonOrder >= actions.size) {
            buttonView.visibility = View.GONE
            buttonView.setOnClickListener(null)
        } else {
            val action = actions[buttonOrder]!!
            // Reply actions get the same treatment as a missing action: hidden with no listener.
            if(isReplyAction(action)) {
                logDebug(TAG, "action: ${action.title} is reply action. Skipping")
                buttonView.visibility = View.GONE
                buttonView.setOnClickListener(null)
                return
            }
            buttonView.text = action.title
            buttonView.setOnClickListener {
                listener.onAction(notificationAction, sbn)
            }
            buttonView.visibility = View.VISIBLE
        }
    }

    private fun isReplyAction(action: Notification.Action): Boolean {
        // From API 28 the semantic action tag identifies replies; older versions treat any action
        // with remote inputs as a reply.
        return if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            action.semanticAction == Notification.Action.SEMANTIC_ACTION_REPLY
        } else {
            action.remoteInputs != null
        }
    }

    protected fun setOnClickGestureDetector(
        sbn: StatusBarNotification,
        clickGestureDetector: NotificationClickGestureDetector
    ) {
        // Replaces any earlier listener on the detector, so a rebound view reports clicks only for
        // the latest sbn.
        clickGestureDetector.listener = object : NotificationClickGestureDetector.NotificationGestureListener {
            override fun onClick() {
                listener.onAction(NotificationAction.CLICK, sbn)
            }
        }
    }

    /**
     * Indexes into the notification's actions array, passed as buttonOrder.
     */
    companion object {
        const val PRIMARY: Int = 0
        const val SECONDARY: Int = 1
        const val TERTIARY: Int = 2
    }
}
