/*
 * Returns a string extra, or null when the intent lacks that key.
 */
package com.norletor.smartnotificationui.utils

import android.content.Intent

fun Intent.getStringExtraOrNull(name: String): String? {
    return if (hasExtra(name)) {
        getStringExtra(name)
    } else {
        null
    }
}
