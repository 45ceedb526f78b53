/*
 * Signed-in card. Its sign-out and edit-account buttons delegate to userPanel, and it shows the
 * region text. As a UserDataListener, it redraws the name and avatar only when onUpdate is called.
 */
package com.norletor.smartnotificationui.overlay.personalization.view

import android.graphics.drawable.BitmapDrawable
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.norletor.commonframework.nfc.NfcUi
import com.norletor.smartnotificationui.R
import com.norletor.smartnotificationui.overlay.personalization.UserDataListener
import com.norletor.smartnotificationui.overlay.personalization.UserPanel
import com.norletor.smartnotificationui.overlay.personalization.model.UserData

class UserView(userPanel: UserPanel, rootView: ViewGroup, regionText: CharSequence) :
    BaseView(userPanel, rootView, R.layout.user), UserDataListener {
    private val userName = viewGroup.findViewById<TextView>(R.id.userNameView)
    private val userAvatar = viewGroup.findViewById<ImageView>(R.id.avatarView)
    private val signOutButton = viewGroup.findViewById<Button>(R.id.signOut)
    private val editAccountButton = viewGroup.findViewById<Button>(R.id.editAccount)
    private val regionTextView: TextView = viewGroup.findViewById(R.id.regionText)

    init {
        signOutButton.setOnClickListener { userPanel.signOut() }
        editAccountButton.setOnClickListener { userPanel.openNfcApp(NfcUi.Screen.PROFILE) }
        regionTextView.text = regionText
    }

    /**
     * Runs with whatever UserData the caller delivers. It wraps the big picture in a new
     * BitmapDrawable on each call, using this view's resources for density.
     */
    override fun onUpdate(userData: UserData) {
        userName.text = userData.userName
        userAvatar.setImageDrawable(BitmapDrawable(viewGroup.resources, userData.bigPicture))
    }
}
