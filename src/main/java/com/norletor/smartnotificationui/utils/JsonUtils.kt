/*
 * Reads the word-list JSON asset into a single string. If the asset cannot be opened or read, it
 * prints the stack trace and returns null.
 */
package com.norletor.smartnotificationui.utils

import android.content.Context

import java.io.BufferedReader
import java.io.IOException

object JsonUtils {

    fun getJsonStringFromAssets(context: Context): String? {
        val jsonString: String
        try {
            jsonString =
                    context.assets.open(JSONName).bufferedReader().use(BufferedReader::readText)
        } catch (ioException: IOException) {
            ioException.printStackTrace()
            return null
        }
        return jsonString
    }
}
