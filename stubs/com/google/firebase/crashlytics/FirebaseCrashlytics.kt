// Stand-in for the crash-reporting SDK: crash reporting is not served; values are kept, nothing is
// sent.
package com.google.firebase.crashlytics

class FirebaseCrashlytics private constructor() {

    @Volatile
    var isCrashlyticsCollectionEnabled: Boolean = false

    @Suppress("UNUSED_PARAMETER")
    fun setUserId(identifier: String) {
    }

    @Suppress("UNUSED_PARAMETER")
    fun setCustomKey(key: String, value: String) {
    }

    companion object {
        private val instance = FirebaseCrashlytics()

        @JvmStatic
        fun getInstance(): FirebaseCrashlytics = instance
    }
}
