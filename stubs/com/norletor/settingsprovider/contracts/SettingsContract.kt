// Stand-in for the device's settings-provider library: the URIs and cursor columns a settings
// section provider answers with, and the field flags.
package com.norletor.settingsprovider.contracts

import android.net.Uri
import com.norletor.settingsprovider.fields.VariableFieldAttr

/**
 * A section provider answers under its own authority:
 *  - content://AUTHORITY/section           one row: the section (SECTION_* columns)
 *  - content://AUTHORITY/fields            one row per field (FIELD_* columns), in added order
 *  - content://AUTHORITY/fields/KEY        the row of one field; update() with COLUMN_VALUE sets it
 *  - content://AUTHORITY/fields/KEY/value  notified when the field's value changes
 *  - content://AUTHORITY/fields/KEY/ATTR   notified when a VariableFieldAttr of the field changes
 * REFRESH_UI_URI is notified when a provider asks the settings UI to reload everything.
 */
object SettingsContract {
    const val PATH_SECTION = "section"
    const val PATH_FIELDS = "fields"
    const val PATH_VALUE = "value"

    const val SECTION_TITLE = "title"
    const val SECTION_ICON_RES = "icon_res"
    const val SECTION_DISABLED = "disabled"

    const val FIELD_KEY = "key"
    const val FIELD_TYPE = "type"
    const val FIELD_TITLE = "title"
    const val FIELD_SUMMARY = "summary"
    const val FIELD_CATALOG = "catalog"
    const val FIELD_ICON_RES = "icon_res"
    const val FIELD_ICON_PACKAGE = "icon_package"
    const val FIELD_ICON_NAME = "icon_name"
    const val FIELD_FLAGS = "flags"
    const val FIELD_VALUE = "value"

    /** The ContentValues key update() reads the new value from. */
    const val COLUMN_VALUE = "value"

    const val REFRESH_UI_AUTHORITY = "com.norletor.settingsprovider.ui"

    @JvmField
    val REFRESH_UI_URI: Uri = Uri.parse("content://$REFRESH_UI_AUTHORITY/refresh")

    @JvmStatic
    fun sectionUri(authority: String): Uri = baseUri(authority).appendPath(PATH_SECTION).build()

    @JvmStatic
    fun fieldsUri(authority: String): Uri = baseUri(authority).appendPath(PATH_FIELDS).build()

    @JvmStatic
    fun fieldUri(authority: String, key: String): Uri =
        baseUri(authority).appendPath(PATH_FIELDS).appendPath(key).build()

    @JvmStatic
    fun fieldValueUri(authority: String, key: String): Uri =
        fieldUri(authority, key).buildUpon().appendPath(PATH_VALUE).build()

    @JvmStatic
    fun fieldAttrUri(authority: String, key: String, attr: VariableFieldAttr): Uri =
        fieldUri(authority, key).buildUpon().appendPath(attr.path).build()

    private fun baseUri(authority: String): Uri.Builder =
        Uri.Builder().scheme("content").authority(authority)

    /**
     * Bits of the FIELD_FLAGS column.
     */
    enum class FieldFlag(val mask: Int) {
        Invisible(1),
        Disabled(2)
    }
}
