// Stand-in for the device maker's commonframework library: AdvancedSettings, the user's advanced
// settings. Sharing data usage is the Settings.Global int "smart_share_data_usage" (1 on, 0 off);
// when missing, the caller's default is returned.
package com.norletor.commonframework.provider

import android.content.Context
import android.provider.Settings

object AdvancedSettings {

    const val KEY_SHARE_DATA_USAGE = "smart_share_data_usage"

    @JvmStatic
    fun isShareDataUsageEnabled(context: Context, defaultValue: Boolean): Boolean =
        Settings.Global.getInt(
            context.contentResolver,
            KEY_SHARE_DATA_USAGE,
            if (defaultValue) 1 else 0
        ) != 0
}
