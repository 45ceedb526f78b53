// Stand-in for the crash-reporting SDK's app object: crash reporting is not served, nothing runs.
package com.google.firebase

import android.content.Context

class FirebaseApp private constructor() {

    companion object {
        @Volatile
        private var instance: FirebaseApp? = null

        @JvmStatic
        @Suppress("UNUSED_PARAMETER")
        fun initializeApp(context: Context): FirebaseApp? =
            instance ?: synchronized(this) {
                instance ?: FirebaseApp().also { instance = it }
            }
    }
}
