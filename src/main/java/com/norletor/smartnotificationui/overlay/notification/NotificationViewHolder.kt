/*
 * Wraps the view binding for one notification row and exposes setters that fill in its icon, title
 * with time, message and fold/unfold control. Rows are recycled by RecyclerView, so
 * setFoldUnfoldButton sets both the visibility and the click listener on every call, in both
 * branches. The fold toggle keeps no flag of its own; the current visibility of the buttons row is
 * its state.
 */
package com.norletor.smartnotificationui.overlay.notification

import android.graphics.drawable.Drawable
import android.view.View

import androidx.recyclerview.widget.RecyclerView

import com.norletor.smartnotificationui.R
import com.norletor.smartnotificationui.databinding.NotificationViewBinding

class NotificationViewHolder(val binding: NotificationViewBinding) : RecyclerView.ViewHolder(binding.root) {

    fun setIcon(icon: Drawable?) {
        binding.notificationIcon.setImageDrawable(icon)
    }

    fun setTitle(title: CharSequence, time: CharSequence) {
        // The title and time fill the format arguments of the notification_title string resource,
        // in that order.
        binding.notificationTitle.text = itemView.resources.getString(R.string.notification_title, title, time)
    }

    fun setMessage(message: CharSequence) {
        binding.notificationMessage.text = message
    }

    fun setFoldUnfoldButton(isVisible: Boolean) {
        val foldUnfoldButton = binding.foldUnfoldButton
        if (isVisible) {
            foldUnfoldButton.visibility = View.VISIBLE
            // Each click flips the buttons row between VISIBLE and GONE. The icon is switched to
            // match: ic_unfold when the row collapses, ic_fold when it expands.
            foldUnfoldButton.setOnClickListener {
                val notificationButtons = binding.notificationButtons
                if (notificationButtons.visibility == View.VISIBLE) {
                    foldUnfoldButton.setImageResource(R.drawable.ic_unfold)
                    notificationButtons.visibility = View.GONE
                } else {
                    foldUnfoldButton.setImageResource(R.drawable.ic_fold)
                    notificationButtons.visibility = View.VISIBLE
                }
            }
        } else {
            foldUnfoldButton.visibility = View.GONE
            // Clearing the listener keeps a hidden button from carrying a toggle left over from a
            // row this holder showed earlier.
            foldUnfoldButton.setOnClickListener(null)
        }
    }

    fun setOnIconClickListener(listener: View.OnClickListener) {
        binding.notificationIcon.setOnClickListener(listener)
    }

}
