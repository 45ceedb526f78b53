/*
 * Error card that shows a sign-in error's message, code and trace id, and hides itself when the
 * got-it button is tapped.
 */
package com.norletor.smartnotificationui.overlay.personalization.view

import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.norletor.smartnotificationui.R
import com.norletor.smartnotificationui.overlay.personalization.UserPanel

class ErrorView(userPanel: UserPanel, rootView: ViewGroup) : BaseView(userPanel, rootView, R.layout.error) {
    private val errorText = viewGroup.findViewById<TextView>(R.id.errorText)
    private val errorDescription = viewGroup.findViewById<TextView>(R.id.errorDescription)
    private val gotItButton = viewGroup.findViewById<Button>(R.id.gotIt)

    init {
        gotItButton.setOnClickListener { hide() }
    }

    /**
     * The code goes on the first line of the description and the traceId on the second. The card
     * stays visible until the button is tapped.
     */
    fun showSignInError(code: String, message: String, traceId: String) {
        errorText.text = message
        errorDescription.text = "$code\n$traceId"
        show()
    }
}
