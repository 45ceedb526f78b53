/*
 * Base for the panel's views. It inflates a layout, adds it to the given root hidden, and switches
 * it between visible and gone.
 */
package com.norletor.smartnotificationui.overlay.personalization.view

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.norletor.smartnotificationui.overlay.personalization.UserPanel

open class BaseView(
    val userPanel: UserPanel,
    rootView: ViewGroup,
    layoutId: Int,
) {
    /**
     * Inflated without attaching, so init can hide it before adding it to rootView, and it never
     * shows before show() is called.
     */
    protected val viewGroup = LayoutInflater.from(rootView.context)
        .inflate(layoutId, rootView, false) as ViewGroup

    init {
        hide()
        rootView.addView(viewGroup)
    }

    /**
     * Read through viewGroup each time rather than stored.
     */
    protected val context: Context get() = viewGroup.context

    open fun show() {
        viewGroup.visibility = View.VISIBLE
    }

    fun hide() {
        viewGroup.visibility = View.GONE
    }
}
