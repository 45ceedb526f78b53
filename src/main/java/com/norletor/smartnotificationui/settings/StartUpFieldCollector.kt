/*
 * Flow collector that marks each emitted field name as invisible through the provider.
 */
package com.norletor.smartnotificationui.settings

import kotlinx.coroutines.flow.FlowCollector

internal class StartUpFieldCollector(
    private val provider: NotificationsSettingsProvider
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        provider.setFieldInvisibility(value, true)
    }

}
