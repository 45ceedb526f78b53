/*
 * StatusBarNotification helpers: a summary test via the FLAG_GROUP_SUMMARY bit, where infix and
 * binds before !=, and a group key lookup.
 */
@file:JvmName("SmartNotificationKt")

package com.norletor.smartnotificationui

import android.app.Notification.FLAG_GROUP_SUMMARY
import android.service.notification.StatusBarNotification

internal fun StatusBarNotification.isSummary() =
        this.notification.flags and FLAG_GROUP_SUMMARY != 0

internal fun StatusBarNotification.getGroupId(): String? = this.notification.group
