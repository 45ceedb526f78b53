package com.norletor.smartnotificationui.overlay.overlaymonitor

import android.content.Context
import android.os.IBinder
import android.os.ISMARTInputFilter
import android.os.ISMARTOverlayWindowHolder
import com.norletor.smartnotificationui.notificationAllowance.logDebug

private const val TAG = "OverlayMonitor"

class OverlayMonitor(val context: Context) {

    /**
     * Only the identity of this holder matters, so the same instance must be passed to unregister
     * in destroy().
     */
    private val overlayHolder = object : ISMARTOverlayWindowHolder.Stub() {}

    /**
     * Construction throws if the "SMARTInputFilter" service is absent, since the cast to IBinder
     * cannot accept null.
     */
    private val smartInputFilter = ISMARTInputFilter.Stub.asInterface(
        context.getSystemService("SMARTInputFilter") as IBinder
    )

    init {
        logDebug(TAG, "init")
        // Registration happens on construction, so every instance must be balanced by a destroy()
        // call.
        smartInputFilter.registerOverlayWindowHolder(overlayHolder)
    }

    /**
     * Use this method to add overlay window you want to track
     */
    fun addOverlay(windowToken: IBinder) {
        logDebug(TAG, "addOverlay $windowToken")
        smartInputFilter.addOverlay(windowToken)
    }

    /**
     * Use this method to remove overlay window you want to stop tracking
     */
    fun removeOverlay(windowToken: IBinder) {
        logDebug(TAG, "removeOverlay $windowToken")
        smartInputFilter.removeOverlay(windowToken)
    }

    /**
     * Unregisters the overlay window holder from the input filter
     */
    fun destroy() {
        logDebug(TAG, "destroy")
        smartInputFilter.unregisterOverlayWindowHolder(overlayHolder)
    }
}
