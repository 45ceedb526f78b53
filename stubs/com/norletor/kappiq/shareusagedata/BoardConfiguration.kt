// Stand-in for the device's analytics library: facts about the board for usage reports.
package com.norletor.kappiq.shareusagedata

import android.content.Context
import android.os.Build
import java.security.MessageDigest

object BoardConfiguration {

    /**
     * SHA-256 of the build number (Build.DISPLAY), in hex.
     */
    @JvmStatic
    @Suppress("UNUSED_PARAMETER")
    fun getHashedBuildNumber(context: Context): String {
        val digest = MessageDigest.getInstance("SHA-256").digest((Build.DISPLAY ?: "").toByteArray())
        return digest.joinToString("") { "%02x".format(it) }
    }
}
