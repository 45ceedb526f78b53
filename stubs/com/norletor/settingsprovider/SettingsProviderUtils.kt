// Stand-in for the device's settings-provider library: helpers for section providers.
package com.norletor.settingsprovider

import android.content.Context
import com.norletor.settingsprovider.contracts.SettingsContract

object SettingsProviderUtils {

    /**
     * Asks the settings UI to reload all sections, by a change on SettingsContract.REFRESH_UI_URI.
     */
    @JvmStatic
    fun refreshUI(context: Context?) {
        context?.contentResolver?.notifyChange(SettingsContract.REFRESH_UI_URI, null)
    }
}
