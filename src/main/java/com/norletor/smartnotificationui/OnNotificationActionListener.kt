/*
 * Callback that receives a gesture type together with the notification it was performed on.
 */
package com.norletor.smartnotificationui

import android.service.notification.StatusBarNotification

import com.norletor.smartnotificationui.utils.NotificationAction

interface OnNotificationActionListener {
    fun onAction(action: NotificationAction, sbn: StatusBarNotification)
}
