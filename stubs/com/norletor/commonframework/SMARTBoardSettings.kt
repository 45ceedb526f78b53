// Stand-in for the device maker's commonframework library: SMARTBoardSettings, the board's system
// information settings. The board product id is the Settings.Global int
// "SMART_SYSINFO_BOARD_PRODUCT_ID" (missing gives -1). Subscribed listeners hear of its changes
// through a ContentObserver, on the main thread, with the key and the new value (Int, or null
// when the setting was removed).
package com.norletor.commonframework

import android.content.ContentResolver
import android.content.Context
import android.database.ContentObserver
import android.os.Handler
import android.os.Looper
import android.provider.Settings

class SMARTBoardSettings private constructor(private val contentResolver: ContentResolver) {

    private val observers = HashMap<OnSettingChangedListener, ContentObserver>()

    val boardPid: Int
        get() = Settings.Global.getInt(contentResolver, KEY_BOARD_PRODUCT_ID, UNKNOWN_BOARD_PID)

    /** Starts telling the listener about board setting changes. Subscribing twice does nothing. */
    fun subscribe(listener: OnSettingChangedListener) {
        synchronized(observers) {
            if (observers.containsKey(listener)) return
            val observer = object : ContentObserver(Handler(Looper.getMainLooper())) {
                override fun onChange(selfChange: Boolean) {
                    val value = Settings.Global.getString(contentResolver, KEY_BOARD_PRODUCT_ID)?.toIntOrNull()
                    listener.onSettingChanged(KEY_BOARD_PRODUCT_ID, value)
                }
            }
            observers[listener] = observer
            contentResolver.registerContentObserver(
                Settings.Global.getUriFor(KEY_BOARD_PRODUCT_ID),
                false,
                observer
            )
        }
    }

    fun unsubscribe(listener: OnSettingChangedListener) {
        synchronized(observers) {
            observers.remove(listener)?.let { contentResolver.unregisterContentObserver(it) }
        }
    }

    abstract class OnSettingChangedListener {
        abstract fun onSettingChanged(key: String, value: Any?)
    }

    companion object {
        const val KEY_BOARD_PRODUCT_ID = "SMART_SYSINFO_BOARD_PRODUCT_ID"
        const val UNKNOWN_BOARD_PID = -1

        /** Returns null when the context gives no ContentResolver to read the settings with. */
        @JvmStatic
        fun create(context: Context): SMARTBoardSettings? {
            val contentResolver: ContentResolver? = context.contentResolver
            return contentResolver?.let { SMARTBoardSettings(it) }
        }
    }
}
