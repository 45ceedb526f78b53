// Stand-in for the device's region library: the board's region is the SETTING_REGION value of
// Settings.Global when set, else the country of the device locale.
package com.norletor.smartregionapi

import android.content.Context
import android.provider.Settings
import java.util.Locale

class SMARTRegionManager(private val context: Context) {

    /**
     * ISO 3166 country code in upper case, such as "US"; empty when neither the setting nor the
     * locale names one.
     */
    val region: String
        get() {
            val setting = Settings.Global.getString(context.contentResolver, SETTING_REGION)
                ?.trim()
                ?.uppercase(Locale.ROOT)
            return if (!setting.isNullOrEmpty()) setting else displayLocale().country.uppercase(Locale.ROOT)
        }

    /**
     * Every ISO 3166 country code mapped to its name in the device language.
     */
    val regionNames: Map<String, String>
        get() {
            val locale = displayLocale()
            return Locale.getISOCountries().associateWith { code ->
                Locale.Builder().setRegion(code).build().getDisplayCountry(locale)
            }
        }

    private fun displayLocale(): Locale {
        val locales = context.resources.configuration.locales
        return if (locales.isEmpty) Locale.getDefault() else locales[0]
    }

    companion object {
        const val SETTING_REGION = "smart_region"
    }
}
