/*
 * Adapts one StatusBarNotification into a SmartNotification, taking its post time and notification
 * group key.
 */
package com.norletor.smartnotificationui

import android.service.notification.StatusBarNotification

data class SingleNotification(val sbn: StatusBarNotification) : SmartNotification() {

    override var latestPostTime:Long =  sbn.postTime

    override fun getGroupId(): String? {
       return sbn.getGroupId()
    }
}
