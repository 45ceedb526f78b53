/*
 * Pairs a package with whether it counts as a core app and with its mutable allowance state.
 */
package com.norletor.smartnotificationui.notificationAllowance

data class AppNotificationAllowanceModel(
    val packageName: String,
    val isSmartApp: Boolean,
    var allowanceState: NotificationAllowanceState
)
