// Stand-in for the device maker's commonframework library: SMARTIQProManager, the state of the
// IQ Pro feature. Both answers are Settings.Global ints, missing counting as 0 (false):
// "smart_iq_pro_feature_available" and "smart_iq_pro_launcher_enabled".
package com.norletor.commonframework.iqpro

import android.content.Context
import android.provider.Settings

class SMARTIQProManager(context: Context) {

    private val contentResolver = context.contentResolver

    fun isIQProFeatureAvailable(): Boolean =
        Settings.Global.getInt(contentResolver, KEY_FEATURE_AVAILABLE, 0) == 1

    fun checkIQProLauncherEnabled(): Boolean =
        Settings.Global.getInt(contentResolver, KEY_LAUNCHER_ENABLED, 0) == 1

    companion object {
        const val KEY_FEATURE_AVAILABLE = "smart_iq_pro_feature_available"
        const val KEY_LAUNCHER_ENABLED = "smart_iq_pro_launcher_enabled"
    }
}
