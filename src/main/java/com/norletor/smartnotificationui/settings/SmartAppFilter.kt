/*
 * Predicate that keeps allowance models whose smart-app flag equals the flag given at
 * construction, so one class can select either group.
 */
package com.norletor.smartnotificationui.settings

import com.norletor.smartnotificationui.notificationAllowance.AppNotificationAllowanceModel

internal class SmartAppFilter(
    private val isSmartApp: Boolean,
) : (AppNotificationAllowanceModel) -> Boolean {
    override fun invoke(appModel: AppNotificationAllowanceModel): Boolean {
        return appModel.isSmartApp == isSmartApp
    }
}
