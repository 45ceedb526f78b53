/*
 * Groups one summary notification with its child notifications and raises the group's
 * latestPostTime to the newest child post time as children are added.
 */
package com.norletor.smartnotificationui

import com.norletor.smartnotificationui.notificationAllowance.logDebug

/**
 * As a data class, equals, hashCode and copy use only the summary and the child list. The
 * inherited latestPostTime is left out, and copy shares the same MutableList.
 */
data class GroupNotification(
    var summaryNotification: SingleNotification,
    private val childNotifications: MutableList<SingleNotification> = mutableListOf()
) : SmartNotification() {

    override fun getGroupId(): String {
        // The group id of the summary's sbn is only null for notifications outside a group,
        // which is never the case for the summary of a GroupNotification
        return summaryNotification.sbn.getGroupId()!!
    }

    fun addChildNotification(notification: SingleNotification) {
        logDebug(TAG, "adding child notification to group - id: ${getGroupId()}")
        childNotifications.add(notification)

        // latestPostTime only moves forward. With the group at 100, a child posted at 150 raises
        // it to 150, and a later child at 120 leaves it at 150. Removing children never lowers it.
        if (notification.latestPostTime > this.latestPostTime) {
            logDebug(TAG, "updating latestPostTime for group - id: ${getGroupId()}")
            this.latestPostTime = notification.latestPostTime
        }
    }

    fun removeChildNotificationById(id: Int) {
        logDebug(TAG, "removing child notification for group - id: ${getGroupId()}")
        // Removes every child whose sbn id matches, so duplicates all go. An unknown id changes
        // nothing.
        childNotifications.removeIf { it.sbn.id == id }
    }

    fun removeAllChildNotifications() {
        logDebug(TAG, "removing all child notifications for group - id: ${getGroupId()}")
        childNotifications.clear()
    }

    companion object {
        private const val TAG = "GroupNotification"
    }
}
