// Stand-in for the device maker's commonframework library: NfcUi, the entry to the NFC app's
// screens. navigate() starts the activity for the Intent action "com.norletor.nfc.action.OPEN"
// with the string extra "screen" = the Screen's name, in a new task. The feature is allowed when
// the Settings.Global int "smart_nfc_allowed" is not 0 (missing counts as allowed) and an
// installed activity handles that action.
package com.norletor.commonframework.nfc

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.Settings
import android.util.Log

object NfcUi {

    const val ACTION_OPEN = "com.norletor.nfc.action.OPEN"
    const val EXTRA_SCREEN = "screen"
    const val KEY_NFC_ALLOWED = "smart_nfc_allowed"

    private const val TAG = "NfcUi"

    enum class Screen {
        NFC_SETUP,
        PROFILE
    }

    @JvmStatic
    fun isFeatureAllowed(context: Context): Boolean {
        if (Settings.Global.getInt(context.contentResolver, KEY_NFC_ALLOWED, 1) == 0) return false
        return context.packageManager.resolveActivity(Intent(ACTION_OPEN), PackageManager.MATCH_DEFAULT_ONLY) != null
    }

    @JvmStatic
    fun navigate(context: Context, screen: Screen) {
        val intent = Intent(ACTION_OPEN)
            .putExtra(EXTRA_SCREEN, screen.name)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Log.e(TAG, "No activity opens NFC screen $screen", e)
        }
    }
}
