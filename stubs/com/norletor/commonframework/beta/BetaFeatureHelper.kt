// Stand-in for the device maker's commonframework library: BetaFeatureHelper, switches for beta
// features. Feature "<name>" is on when the Settings.Global int "smart_beta_feature_<name>" is 1;
// missing counts as off. The app asks for "screen_record" and "tips_app".
package com.norletor.commonframework.beta

import android.content.Context
import android.provider.Settings

object BetaFeatureHelper {

    const val KEY_PREFIX = "smart_beta_feature_"

    @JvmStatic
    fun isFeatureEnabled(context: Context, feature: String): Boolean =
        Settings.Global.getInt(context.contentResolver, KEY_PREFIX + feature, 0) == 1
}
