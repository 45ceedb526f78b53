// Stand-in for the device's analytics library: formats values for reports.
package com.norletor.kappiq.analytics

object MixPanelFormatter {

    /**
     * The module type as text; "unknown" when there is none.
     */
    @JvmStatic
    fun formatModuleType(moduleType: Any?): String = moduleType?.toString() ?: "unknown"
}
