// Stand-in for the device's settings-provider library: one field of a settings section.
package com.norletor.settingsprovider

import com.norletor.settingsprovider.contracts.SettingsContract

abstract class FieldInfo(
    val ID: String,
    val type: Type
) {
    /**
     * A display name; when set it is shown instead of the title.
     */
    @Volatile
    var name: String? = null

    /**
     * SettingsContract.FieldFlag bits.
     */
    @Volatile
    var flags: Int = 0
        private set

    @Synchronized
    fun setFlag(flag: SettingsContract.FieldFlag, value: Boolean) {
        flags = if (value) flags or flag.mask else flags and flag.mask.inv()
    }

    fun hasFlag(flag: SettingsContract.FieldFlag): Boolean = (flags and flag.mask) != 0

    enum class Type {
        Boolean
    }
}
