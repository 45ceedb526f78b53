/*
 * Reads device and app configuration flags: the IQ setting from persisted settings, the tips beta
 * feature flag and whether setup has finished. Notifications count as enabled only when IQ is on
 * and setup is complete. For any user other than the default one, setup always counts as complete.
 */
package com.norletor.smartnotificationui.utils

import android.content.Context
import android.provider.Settings

import com.norletor.commonframework.SMARTPersistenceSettings
import com.norletor.commonframework.SMARTUserHandle
import com.norletor.commonframework.beta.BetaFeatureHelper

object ConfigUtils {

    fun isIqEnabled(context: Context) =
        SMARTPersistenceSettings(context).isIqEnabled()

    private fun isFeatureEnabled(context: Context, feature: String) =
        BetaFeatureHelper.isFeatureEnabled(context, feature)

    fun areNotificationsEnabled(context: Context) =
        isIqEnabled(context) && isSetupWizardCompleted(context)

    fun areTipsEnabled(context: Context) = isFeatureEnabled(context, TIPS_FEATURE_NAME)

    fun isSetupWizardCompleted(context: Context) = if (SMARTUserHandle.isDefaultUser()) {
        // A missing setting falls back to UNCOMPLETED, so only an explicit COMPLETED value counts
        // as finished.
        Settings.Secure.getInt(context.contentResolver, USER_SETUP_COMPLETE, UNCOMPLETED) ==
                COMPLETED
    } else {
        // There is no setup wizard for other profiles. So it is always completed.
        true
    }

    /**
     * This dummy call triggers starting [NotificationsSettingsProvider] at earliest time.
     */
    fun querySettingsProvider(context: Context) {
        context.contentResolver.query(NC_PROVIDER_URI, null, null, null, null)
    }
}
