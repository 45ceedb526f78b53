/*
 * Shows pending notifications as toast rows in a RecyclerView, with at most three toasts plus one
 * footer row when more are held. updateList swaps in a new snapshot and redraws all rows.
 * onCreateViewHolder and onBindViewHolder choose the layout from the type that getItemViewType
 * gives each position. Binding a toast fills its icon, title with time, text, three action buttons
 * and gesture detector, then reports START_TOAST_TIMER to the listener. A click on the footer
 * reports REMOVE_ALL_TOASTS.
 */
package com.norletor.smartnotificationui.overlay.toast

import android.service.notification.StatusBarNotification
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.norletor.smartnotificationui.OnNotificationActionListener
import com.norletor.smartnotificationui.databinding.MoreToastsBinding
import com.norletor.smartnotificationui.databinding.ToastBinding
import com.norletor.smartnotificationui.overlay.base.BaseListAdapter
import com.norletor.smartnotificationui.utils.NotificationAction
import com.norletor.smartnotificationui.utils.NotificationClickGestureDetector
import com.norletor.smartnotificationui.utils.NotificationUtils
import com.norletor.smartnotificationui.utils.TimeUtils

class ToastListAdapter(
    listener: OnNotificationActionListener
) : BaseListAdapter(listener) {

    /**
     * Keeps every notification handed in, including those past the visible cap, but rows only ever
     * read the first four.
     */
    private val notifications = mutableListOf<StatusBarNotification>()

    /**
     * Copies the entries rather than keeping the caller's list, then redraws every row. Each
     * visible toast is therefore rebound and reports START_TOAST_TIMER again.
     */
    fun updateList(list: List<StatusBarNotification>) {
        notifications.clear()
        notifications.addAll(list)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == FOOTER_TYPE) {
            val binding = MoreToastsBinding.inflate(
                LayoutInflater.from(parent.context),
                parent,
                false
            )
            FooterViewHolder(binding)
        } else {
            val binding = ToastBinding.inflate(
                LayoutInflater.from(parent.context),
                parent,
                false
            )
            ToastViewHolder(binding)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Read before the type check, so the footer at position 3 carries the fourth notification.
        // That index exists because the footer only appears when more than three are held.
        val notification = notifications[position]
        when (getItemViewType(position)) {
            FOOTER_TYPE -> {
                (holder as? FooterViewHolder)?.apply {
                    binding.moreToastsBackground.setOnClickListener {
                        listener.onAction(
                            NotificationAction.REMOVE_ALL_TOASTS,
                            notification
                        )
                    }
                } ?: throw Exception()
            }
            else -> {
                (holder as? ToastViewHolder)?.apply {
                    // Only the top row shows the arrow; the other rows hide it but keep its space.
                    setFirstToastArrow(position == 0)
                    // A null icon clears the one a recycled row still shows.
                    setIcon(notification.notification.smallIcon.loadDrawable(holder.itemView.context))
                    setTitle(
                        "${
                            NotificationUtils.getTitle(
                                notification
                            )
                        }",
                        TimeUtils.getNotificationTimeValue(
                            holder.itemView.context,
                            notification
                        )
                    )
                    setMessage(
                        "${
                            NotificationUtils.getText(
                                notification
                            )
                        }"
                    )

                    setButton(notification, binding.toastFirstAction, PRIMARY, NotificationAction.ACTION_1)
                    setButton(notification, binding.toastSecondAction, SECONDARY, NotificationAction.ACTION_2)
                    setButton(notification, binding.toastThirdAction, TERTIARY, NotificationAction.ACTION_3)

                    setOnClickGestureDetector(
                        notification,
                        NotificationClickGestureDetector(holder.itemView)
                    )
                    // Fires on every bind, not once per notification, so each rebind of the same
                    // toast reports it again.
                    listener.onAction(
                        NotificationAction.START_TOAST_TIMER,
                        notification
                    )
                } ?: throw Exception()
            }
        }

    }

    override fun getItem(position: Int): StatusBarNotification {
        return notifications[position]
    }

    override fun getItemCount(): Int {
        // With 5 notifications this gives 4 rows, three toasts and the footer. With 3 or fewer it
        // gives one row each and no footer.
        return when {
            notifications.size > MAX_VISIBLE_TOASTS -> MAX_VISIBLE_TOASTS + 1
            else -> notifications.size
        }
    }

    override fun getItemViewType(position: Int): Int {
        return when (position) {
            // Position 3 is the footer; toast rows take the base adapter's type.
            MAX_VISIBLE_TOASTS -> FOOTER_TYPE
            else -> super.getItemViewType(position)
        }
    }

    class FooterViewHolder(val binding: MoreToastsBinding) :
        RecyclerView.ViewHolder(binding.root)

    companion object {
        private const val FOOTER_TYPE = 1
        private const val MAX_VISIBLE_TOASTS = 3
    }

}
