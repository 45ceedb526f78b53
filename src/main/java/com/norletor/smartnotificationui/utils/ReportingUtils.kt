/*
 * Sets up analytics and crash reporting from the application context. MixPanel common data is set
 * up first, then Firebase. Crash collection is switched on and tagged with build and board details
 * only when data-usage sharing is enabled, and switched off otherwise. Any exception during setup
 * is logged and swallowed, so the caller carries on.
 */
package com.norletor.smartnotificationui.utils

import android.content.Context
import android.os.Build
import android.util.Log
import com.google.firebase.FirebaseApp
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.norletor.commonframework.SMARTPersistenceStorage
import com.norletor.commonframework.provider.AdvancedSettings
import com.norletor.kappiq.analytics.MixPanelFormatter
import com.norletor.kappiq.analytics.MixPanelWrapper
import com.norletor.kappiq.shareusagedata.BoardConfiguration

object ReportingUtils {
    private const val TAG: String = "ReportingUtils"

    fun initReporting(context: Context) {
        // Uses the application context, so neither SDK holds on to a shorter-lived caller context
        // such as an Activity.
        context.applicationContext.apply {
            MixPanelWrapper.initializeCommonData(this)
            initCrashlytics(this)
        }
    }

    private fun initCrashlytics(appContext: Context) {
        try {
            Log.d(TAG, "Initializing default FirebaseApp")
            // The default FirebaseApp has to exist before FirebaseCrashlytics.getInstance() is
            // called in either branch below.
            FirebaseApp.initializeApp(appContext)
            if (AdvancedSettings.isShareDataUsageEnabled(appContext, true)) {
                Log.d(TAG, "Enabling Crashlytics")
                // Enabling crashlytics
                FirebaseCrashlytics.getInstance().apply {
                    isCrashlyticsCollectionEnabled = true
                    setUserId(BoardConfiguration.getHashedBuildNumber(appContext))
                    setCustomKey(
                        "boardConfiguration",
                        MixPanelFormatter.formatModuleType(
                            SMARTPersistenceStorage.getModuleType(appContext)
                        )
                    )
                    // The build type is suffixed with "Build", so for example a Build.TYPE of
                    // "user" is reported as "userBuild".
                    setCustomKey("buildType", "${Build.TYPE}Build")
                    setCustomKey("deviceType", Build.BOARD)
                    Log.d(TAG, "Crashlytics was initialized for SmartSystemUIService")
                }
            } else {
                Log.d(TAG, "Crashlytics was not initialized for SmartSystemUIService - Disabling Crashlytics")
                FirebaseCrashlytics.getInstance().isCrashlyticsCollectionEnabled = false
            }
        } catch (ex: Exception) {
            Log.e(TAG, "initCrashReporting failed", ex)
        }
    }
}
