/*
 * Binds status bar notifications to rows showing an icon, a title with a time, a message and up to
 * three action buttons. updateList replaces the whole backing list and rebinds every row. Clicks,
 * button actions and a hidden repeated-click debug action are reported through the listener held
 * by BaseListAdapter.
 */
package com.norletor.smartnotificationui.overlay.notification

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.norletor.smartnotificationui.OnNotificationActionListener
import com.norletor.smartnotificationui.databinding.NotificationViewBinding
import com.norletor.smartnotificationui.overlay.base.BaseListAdapter
import com.norletor.smartnotificationui.utils.NotificationAction
import com.norletor.smartnotificationui.utils.NotificationClickGestureDetector
import com.norletor.smartnotificationui.utils.NotificationUtils
import com.norletor.smartnotificationui.utils.TimeUtils
import android.service.notification.StatusBarNotification

class NotificationListAdapter(listener: OnNotificationActionListener) : BaseListAdapter(listener) {

    /**
     * Owned by the adapter; it is filled only by copying in updateList, so later changes to the
     * caller's list do not affect it.
     */
    private val notificationsList: ArrayList<StatusBarNotification> = arrayListOf()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return NotificationViewHolder(
            NotificationViewBinding.inflate(
                LayoutInflater.from(parent.context),
                parent,
                false
            )
        )
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Only NotificationViewHolder rows are created here, so any other holder type is treated
        // as an error and throws.
        if (holder !is NotificationViewHolder) {
            throw Exception()
        }
        val currentItem = notificationsList[position]
        currentItem.also { notification ->

            val icon = notification.notification.smallIcon
                .loadDrawable(holder.binding.root.context)
            // A null drawable clears the icon a recycled row still shows.
            holder.setIcon(icon)

            val title = NotificationUtils.getTitle(notification).toString()
            holder.setTitle(
                title,
                TimeUtils.getNotificationTimeValue(holder.itemView.context, notification)
            )

            val message = NotificationUtils.getText(notification).toString()
            holder.setMessage(message)

            // The buttons map in order to ACTION_1, ACTION_2 and ACTION_3.
            val primaryButton = holder.binding.primaryButton
            setButton(notification, primaryButton, PRIMARY, NotificationAction.ACTION_1)
            val secondaryButton = holder.binding.secondaryButton
            setButton(notification, secondaryButton, SECONDARY, NotificationAction.ACTION_2)
            val thirdButton = holder.binding.thirdButton
            setButton(notification, thirdButton, TERTIARY, NotificationAction.ACTION_3)

            // Any non-null actions array counts as expandable, including an empty one.
            val expandable = notification.notification.actions != null
            holder.setFoldUnfoldButton(expandable)

            // A new detector is attached on each bind, so the recycled row's view always reports
            // clicks for the notification currently bound.
            setOnClickGestureDetector(
                notification, NotificationClickGestureDetector(holder.itemView)
            )

            setIconClick(holder, notification)
        }
    }

    override fun getItemCount(): Int {
        return notificationsList.size
    }

    override fun getItem(position: Int): StatusBarNotification {
        return notificationsList[position]
    }

    fun updateList(newNotificationsList: List<StatusBarNotification>) {
        notificationsList.clear()
        notificationsList.addAll(newNotificationsList)
        // The full rebind means every visible row refreshes its time text and buttons.
        notifyDataSetChanged()
    }

    // debug - quick repeated clicks on the icon send a debug click action
    private fun setIconClick(holder: NotificationViewHolder, sbn: StatusBarNotification) {
        // These counters are local to each bind, so rebinding a row starts the count again.
        var clickCounter = 0
        var lastClick = 0L
        holder.setOnIconClickListener {
            val currentClick = System.currentTimeMillis()
            val thresholdTime = 500
            val multiClickCounter = 2

            // lastClick moves only when a click falls outside the window, so 500 ms is measured
            // from the click that opened it. Clicks at 0, 200 and 400 ms: the first sets
            // lastClick, the second raises the counter to 1, and the third reaches 2, sends
            // DEBUG_CLICK and resets the counter.
            if ((currentClick - lastClick) < thresholdTime) {
                clickCounter++

                if (clickCounter >= multiClickCounter) {
                    listener.onAction(NotificationAction.DEBUG_CLICK, sbn)
                    clickCounter = 0
                }

            } else {
                lastClick = currentClick
            }

        }
    }

}
