/*
 * On boot, it queries the settings provider and then starts NotificationUIService, in that order,
 * on the receiver's call.
 */
package com.norletor.smartnotificationui.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.norletor.smartnotificationui.notificationAllowance.logDebug
import com.norletor.smartnotificationui.services.NotificationUIService
import com.norletor.smartnotificationui.utils.ConfigUtils

private const val TAG = "BootCompletedReceiver"

/**
 * Wakes the settings provider and starts the drawers' service once the device has booted.
 */
class BootCompletedReceiver : BroadcastReceiver() {

    /**
     * The intent is nullable and is never read, so the same two steps run for any delivered
     * broadcast.
     */
    override fun onReceive(context: Context, intent: Intent?) {
        logDebug(TAG, "Boot completed")
        ConfigUtils.querySettingsProvider(context)
        NotificationUIService.startService(context, false)
    }
}
