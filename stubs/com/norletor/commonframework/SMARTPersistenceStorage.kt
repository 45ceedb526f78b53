// Stand-in for the device maker's commonframework library: SMARTPersistenceStorage, board facts
// that are stored once for the device. The module type is the Settings.Global string
// "smart_module_type"; missing gives "".
package com.norletor.commonframework

import android.content.Context
import android.provider.Settings

object SMARTPersistenceStorage {

    const val KEY_MODULE_TYPE = "smart_module_type"

    @JvmStatic
    fun getModuleType(context: Context): String =
        Settings.Global.getString(context.contentResolver, KEY_MODULE_TYPE) ?: ""
}
