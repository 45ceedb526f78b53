/*
 * Wraps one toast row's binding and writes the icon, title with time, message and arrow visibility
 * into its views. Each setter is independent, so the adapter may call them in any order.
 */
package com.norletor.smartnotificationui.overlay.toast

import android.graphics.drawable.Drawable
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.norletor.smartnotificationui.databinding.ToastBinding

class ToastViewHolder(val binding: ToastBinding) : RecyclerView.ViewHolder(binding.root) {
    fun setFirstToastArrow(isVisible: Boolean) {
        binding.firstToastArrow.visibility = if (isVisible) View.VISIBLE else View.INVISIBLE
    }

    fun setIcon(icon: Drawable?) {
        binding.toastIcon.setImageDrawable(icon)
    }


    fun setTitle(title: CharSequence, time: CharSequence) {
        binding.toastTitle.text = title
        binding.toastTime.text = time
    }

    fun setMessage(message: CharSequence) {
        binding.toastText.text = message
    }
}
