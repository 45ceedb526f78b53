/*
 * Receives UserData updates pushed to it by whatever it is subscribed to.
 */
package com.norletor.smartnotificationui.overlay.personalization

import com.norletor.smartnotificationui.overlay.personalization.model.UserData

interface UserDataListener {
    fun onUpdate(userData: UserData)
}
