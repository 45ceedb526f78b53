// Stand-in for the device's settings-provider library: the base ContentProvider of a settings
// section. It keeps the fields the subclass adds, answers query() with them and their current
// values, and routes value writes to the subclass (URIs and columns in SettingsContract).
package com.norletor.settingsprovider.providers

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.pm.ProviderInfo
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import com.norletor.settingsprovider.FieldInfo
import com.norletor.settingsprovider.FieldInfoResource
import com.norletor.settingsprovider.contracts.SettingsContract
import com.norletor.settingsprovider.fields.VariableFieldAttr

/**
 * titleRes is the section's title, a string resource of the provider's app.
 */
abstract class BaseSMARTSettingProvider(private val titleRes: Int) : ContentProvider() {

    private val fields = LinkedHashMap<String, FieldInfoResource>()

    @Volatile
    private var iconRes: Int = 0

    /**
     * The provider's authority (the first one if the manifest lists several); null until attached.
     */
    @Volatile
    var authority: String? = null
        private set

    /**
     * The value of the field with this key, as the settings UI shows it.
     */
    abstract fun getFieldValue(key: String?): Any?

    /**
     * Called when the settings UI writes a field; true when the value was accepted.
     */
    abstract fun setFieldValue(key: String?, value: Any?): Boolean

    /**
     * A disabled section is shown but cannot be changed.
     */
    open fun isDisabledSection(): Boolean = false

    override fun attachInfo(context: Context?, info: ProviderInfo?) {
        // Set before super, which calls onCreate.
        authority = info?.authority?.split(';')?.firstOrNull()
        super.attachInfo(context, info)
    }

    override fun onCreate(): Boolean = true

    protected fun setIconResource(iconRes: Int) {
        this.iconRes = iconRes
    }

    /**
     * Adds a field, or replaces the one with the same id, and returns it for further setup.
     */
    protected fun addField(
        type: FieldInfo.Type,
        id: String,
        titleRes: Int,
        catalogRes: Int = 0
    ): FieldInfoResource {
        val field = FieldInfoResource(id, type, titleRes, catalogRes)
        synchronized(fields) {
            fields[id] = field
        }
        return field
    }

    /**
     * Tells the settings UI that an attribute of the field changed.
     */
    protected fun notifyFieldChanged(fieldId: String, attr: VariableFieldAttr) {
        val authority = authority ?: return
        context?.contentResolver?.notifyChange(SettingsContract.fieldAttrUri(authority, fieldId, attr), null)
    }

    /**
     * Tells the settings UI to read the field's value again.
     */
    protected fun notifyFieldValueChanged(fieldId: String) {
        val authority = authority ?: return
        context?.contentResolver?.notifyChange(SettingsContract.fieldValueUri(authority, fieldId), null)
    }

    override fun query(
        uri: Uri,
        columns: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?
    ): Cursor? {
        val segments = uri.pathSegments
        return when {
            segments == listOf(SettingsContract.PATH_SECTION) -> cursorOf(columns, SECTION_COLUMNS, listOf(sectionRow()))
            segments == listOf(SettingsContract.PATH_FIELDS) -> cursorOf(columns, FIELD_COLUMNS, snapshot().map(::fieldRow))
            segments.size == 2 && segments[0] == SettingsContract.PATH_FIELDS -> {
                val field = synchronized(fields) { fields[segments[1]] }
                cursorOf(columns, FIELD_COLUMNS, listOfNotNull(field).map(::fieldRow))
            }
            else -> null
        }
    }

    /**
     * Writes content://AUTHORITY/fields/KEY (or .../KEY/value) with SettingsContract.COLUMN_VALUE
     * through setFieldValue: 1 when accepted, then the value change is notified; 0 otherwise and
     * for any other URI.
     */
    override fun update(
        uri: Uri,
        values: ContentValues?,
        where: String?,
        selectionArgs: Array<out String>?
    ): Int {
        val segments = uri.pathSegments
        val isFieldUri = segments.size == 2 ||
            (segments.size == 3 && segments[2] == SettingsContract.PATH_VALUE)
        if (!isFieldUri || segments[0] != SettingsContract.PATH_FIELDS) return 0
        if (values == null || !values.containsKey(SettingsContract.COLUMN_VALUE)) return 0

        val key = segments[1]
        if (!setFieldValue(key, values.get(SettingsContract.COLUMN_VALUE))) return 0
        notifyFieldValueChanged(key)
        return 1
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun delete(uri: Uri, where: String?, selectionArgs: Array<out String>?): Int = 0

    override fun getType(uri: Uri): String? = null

    private fun snapshot(): List<FieldInfoResource> = synchronized(fields) { fields.values.toList() }

    private fun sectionRow(): Map<String, Any?> = mapOf(
        SettingsContract.SECTION_TITLE to text(titleRes),
        SettingsContract.SECTION_ICON_RES to iconRes,
        SettingsContract.SECTION_DISABLED to if (isDisabledSection()) 1 else 0
    )

    private fun fieldRow(field: FieldInfoResource): Map<String, Any?> = mapOf(
        SettingsContract.FIELD_KEY to field.ID,
        SettingsContract.FIELD_TYPE to field.type.name,
        SettingsContract.FIELD_TITLE to (field.name ?: text(field.titleRes)),
        SettingsContract.FIELD_SUMMARY to text(field.summaryRes),
        SettingsContract.FIELD_CATALOG to text(field.catalogRes),
        SettingsContract.FIELD_ICON_RES to field.iconRes,
        SettingsContract.FIELD_ICON_PACKAGE to field.iconPackage,
        SettingsContract.FIELD_ICON_NAME to field.iconName,
        SettingsContract.FIELD_FLAGS to field.flags,
        SettingsContract.FIELD_VALUE to cellValue(getFieldValue(field.ID))
    )

    private fun cursorOf(
        requested: Array<out String>?,
        allColumns: Array<String>,
        rows: List<Map<String, Any?>>
    ): Cursor {
        val columns = requested?.filter { it in allColumns }?.toTypedArray() ?: allColumns
        val cursor = MatrixCursor(columns, rows.size)
        rows.forEach { row -> cursor.addRow(columns.map { row[it] }) }
        return cursor
    }

    /**
     * Booleans become 1/0; numbers and strings stay; anything else (such as a placeholder) is null.
     */
    private fun cellValue(value: Any?): Any? = when (value) {
        is Boolean -> if (value) 1 else 0
        is Number, is String -> value
        else -> null
    }

    private fun text(resId: Int): String? {
        if (resId == 0) return null
        return try {
            context?.getString(resId)
        } catch (e: Exception) {
            null
        }
    }

    private companion object {
        val SECTION_COLUMNS = arrayOf(
            SettingsContract.SECTION_TITLE,
            SettingsContract.SECTION_ICON_RES,
            SettingsContract.SECTION_DISABLED
        )
        val FIELD_COLUMNS = arrayOf(
            SettingsContract.FIELD_KEY,
            SettingsContract.FIELD_TYPE,
            SettingsContract.FIELD_TITLE,
            SettingsContract.FIELD_SUMMARY,
            SettingsContract.FIELD_CATALOG,
            SettingsContract.FIELD_ICON_RES,
            SettingsContract.FIELD_ICON_PACKAGE,
            SettingsContract.FIELD_ICON_NAME,
            SettingsContract.FIELD_FLAGS,
            SettingsContract.FIELD_VALUE
        )
    }
}
