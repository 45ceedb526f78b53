/*
 * Flow collector that hands each emitted allowance model to the provider, which sets the system
 * notification flag from that state.
 */
package com.norletor.smartnotificationui.settings

import com.norletor.smartnotificationui.notificationAllowance.AppNotificationAllowanceModel
import kotlinx.coroutines.flow.FlowCollector

private class ApplicationsAllowanceCollector(private val provider: NotificationsSettingsProvider) :
	FlowCollector<List<AppNotificationAllowanceModel>> {
	override suspend fun emit(value: List<AppNotificationAllowanceModel>) {
		// An empty list does nothing.
		value.forEach {
			provider.setNotificationsEnabledInSystemBasedOnAllowanceState(it)
		}
	}
}
