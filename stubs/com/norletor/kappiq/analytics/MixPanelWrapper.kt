// Stand-in for the device's analytics library: nothing is collected or sent.
package com.norletor.kappiq.analytics

import android.content.Context

object MixPanelWrapper {

    @JvmStatic
    @Suppress("UNUSED_PARAMETER")
    fun initializeCommonData(context: Context) {
    }
}
