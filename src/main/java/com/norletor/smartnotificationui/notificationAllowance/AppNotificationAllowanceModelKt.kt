/*
 * Read-only shortcuts on the allowance model, each comparing allowanceState with one enum
 * constant, so exactly one of the three state properties is true at any time.
 */
@file:JvmName("AppNotificationAllowanceModelKt")

package com.norletor.smartnotificationui.notificationAllowance

fun AppNotificationAllowanceModel.isThirdPartyApp(): Boolean {
    return !this.isSmartApp
}

val AppNotificationAllowanceModel.hasAllowedState: Boolean
    get() = this.allowanceState == NotificationAllowanceState.Allowed

val AppNotificationAllowanceModel.hasNotAllowedState: Boolean
    get() = this.allowanceState == NotificationAllowanceState.NotAllowed


val AppNotificationAllowanceModel.hasPendingState: Boolean
    get() = this.allowanceState == NotificationAllowanceState.Pending
