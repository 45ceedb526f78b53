// Stand-in for the device maker's commonframework library: SMARTPersistenceSettings, the board's
// persistent settings. IQ mode is the Settings.Global int "smart_iq_mode": 1 = IQ enabled,
// 0 = disabled; missing counts as enabled.
package com.norletor.commonframework

import android.content.Context
import android.net.Uri
import android.provider.Settings

class SMARTPersistenceSettings(context: Context) {

    private val contentResolver = context.contentResolver

    fun isIqEnabled(): Boolean =
        Settings.Global.getInt(contentResolver, KEY_IQ_MODE, IQ_MODE_ENABLED) == IQ_MODE_ENABLED

    companion object {
        const val KEY_IQ_MODE = "smart_iq_mode"
        const val IQ_MODE_ENABLED = 1
        const val IQ_MODE_DISABLED = 0

        /** Uri of the IQ mode setting, for observing its changes. */
        @JvmStatic
        fun getIqModeUri(): Uri = Settings.Global.getUriFor(KEY_IQ_MODE)
    }
}
