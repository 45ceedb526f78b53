/*
 * Hands each input event it receives to NotificationUIService.startService after logging it.
 */
package com.norletor.smartnotificationui.receivers

import android.content.Context
import android.view.ISMARTInputReceiver
import android.view.InputEvent
import com.norletor.smartnotificationui.notificationAllowance.logDebug
import com.norletor.smartnotificationui.services.NotificationUIService

private const val TAG = "HomeButtonInputReceiver"

class HomeButtonInputReceiver(val context: Context) : ISMARTInputReceiver.Stub() {

    /**
     * The event and policyFlags are only logged; every event leads to the same service start,
     * whatever its kind.
     */
    override fun onInputEvent(event: InputEvent?, policyFlags: Int) {
        logDebug(TAG, "Received event = $event")

        NotificationUIService.startService(context, false)
    }
}
