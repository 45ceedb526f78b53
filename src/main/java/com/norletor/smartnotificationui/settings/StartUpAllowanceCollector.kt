/*
 * Flow collector that takes each emitted list of allowance models and asks the provider to set
 * every app's system notification state from its allowance state, in list order.
 */
package com.norletor.smartnotificationui.settings

import com.norletor.smartnotificationui.notificationAllowance.AppNotificationAllowanceModel

import kotlinx.coroutines.flow.FlowCollector

internal class StartUpAllowanceCollector(
    private val provider: NotificationsSettingsProvider
) : FlowCollector<List<AppNotificationAllowanceModel>> {
    override suspend fun emit(value: List<AppNotificationAllowanceModel>) {
        value.forEach {
            provider.setNotificationsEnabledInSystemBasedOnAllowanceState(it)
        }
    }

}
