/*
 * Warning card that shows a message and hides itself when dismissed.
 */
package com.norletor.smartnotificationui.overlay.personalization.view

import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.norletor.smartnotificationui.R
import com.norletor.smartnotificationui.overlay.personalization.UserPanel

class WarningView(userPanel: UserPanel, rootView: ViewGroup) : BaseView(userPanel, rootView, R.layout.warning) {
    private val warningText = viewGroup.findViewById<TextView>(R.id.warningText)
    private val dismissButton = viewGroup.findViewById<Button>(R.id.dismissButton)

    init {
        dismissButton.setOnClickListener { hide() }
    }

    /**
     * Replaces any earlier message and shows the card, which stays visible until dismissButton is
     * tapped.
     */
    fun showWarningMessage(message: String) {
        warningText.text = message
        show()
    }
}
