/*
 * Sign-in card whose button calls userPanel.signIn and shows the given region text. The NFC setup
 * button appears only while NfcUi allows the feature.
 */
package com.norletor.smartnotificationui.overlay.personalization.view

import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.norletor.commonframework.nfc.NfcUi
import com.norletor.smartnotificationui.R
import com.norletor.smartnotificationui.overlay.personalization.UserPanel

class SignInView(userPanel: UserPanel, rootView: ViewGroup, regionText: CharSequence) :
    BaseView(userPanel, rootView, R.layout.sign_in) {
    private val signInButton = viewGroup.findViewById<Button>(R.id.signIn)
    private val setupNfcButton = viewGroup.findViewById<Button>(R.id.setupNfc)
    private val regionTextView: TextView = viewGroup.findViewById(R.id.regionText)

    init {
        signInButton.setOnClickListener { userPanel.signIn() }
        regionTextView.text = regionText
        // Sets the NFC button's initial state, since show() is not called while the view is being
        // built.
        updateNfcUi()
    }

    private fun updateNfcUi() {
        if (NfcUi.isFeatureAllowed(context)) {
            setupNfcButton.visibility = View.VISIBLE
            setupNfcButton.setOnClickListener { userPanel.openNfcApp(NfcUi.Screen.NFC_SETUP) }
        } else {
            // INVISIBLE, unlike GONE, keeps the button's space, so the layout doesn't shift.
            setupNfcButton.visibility = View.INVISIBLE
        }
    }

    /**
     * Rechecked on every show, so the button follows the current result of isFeatureAllowed rather
     * than the one at construction.
     */
    override fun show() {
        updateNfcUi()
        super.show()
    }
}
