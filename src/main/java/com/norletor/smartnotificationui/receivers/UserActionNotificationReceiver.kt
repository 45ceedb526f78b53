/*
 * Checks a broadcast that asks to enable or disable notifications for one application, then passes
 * the request on. Each malformed intent is logged and dropped: a null context, a null intent, a
 * wrong action, or a missing or null extra. A valid request goes to the notification allowance
 * manager in a coroutine on the receiver's own scope, so onReceive returns without waiting for it.
 */
package com.norletor.smartnotificationui.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.norletor.smartnotificationui.App
import com.norletor.smartnotificationui.notificationAllowance.logDebug
import com.norletor.smartnotificationui.notificationAllowance.logError
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

private const val TAG = "UserActionNotificationReceiver"

class UserActionNotificationReceiver : BroadcastReceiver(), CoroutineScope {

    /**
     * Logs any uncaught exception from a coroutine launched in this scope, so a failure inside the
     * allowance manager does not escape onReceive.
     */
    private val exceptionHandler = object : AbstractCoroutineContextElement(CoroutineExceptionHandler),
        CoroutineExceptionHandler {
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            logError(TAG, "CoroutineExceptionHandler. Error: ", exception)
        }
    }

    /**
     * This is a getter, so it reads supervisorJob when it is called, after the field below has
     * been set; as a plain initializer it would run first and read an unset field.
     */
    override val coroutineContext: CoroutineContext get() = supervisorJob + Dispatchers.Default + exceptionHandler

    /**
     * A SupervisorJob keeps one failed request from cancelling other requests launched in the same
     * scope.
     */
    private val supervisorJob = SupervisorJob()

    init {
        logDebug(TAG, "init")
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        logDebug(TAG, "onReceive")
        val applicationContext = context?.applicationContext
        if (applicationContext == null) {
            logError(TAG, "Can't change allowance state because application context is null")
            return
        }

        if (intent == null) {
            logError(TAG, "Intent is null. Skipping")
            return
        }

        // Only this exact action string is accepted; any other action, including null, is
        // rejected.
        if (intent.action != "com.norletor.smartnotificationui.ENABLE_NOTIFICATIONS_FOR_APP") {
            logError(TAG, "Received incorrect intent action: ${intent.action}. Skipping")
            return
        }

        if (intent.hasExtra("notifications_enabled").not()) {
            logError(TAG, "Intent doesn't contain ENABLE_NOTIFICATION_EXTRA. Skipping")
            return
        }

        if (intent.hasExtra("package_name").not()) {
            logError(TAG, "Intent doesn't contain APPLICATION. Skipping")
            return
        }

        // hasExtra only proves that the key exists; getStringExtra still returns null when the
        // stored value is null or not a String.
        val applicationPackageName = intent.getStringExtra("package_name")
        if (applicationPackageName == null) {
            logError(TAG, "APPLICATION extra contains empty string. Skipping")
            return
        }

        // The false default is used only if the value is not a boolean, since the extra is already
        // known to be present.
        val enableApplication = intent.getBooleanExtra("notifications_enabled", false)
        // Example: package_name "a.b" with notifications_enabled true becomes
        // changeAllowanceStateForApplication("a.b", true), run on Dispatchers.Default.
        launch {
            logDebug(
                TAG,
                "Asking NotificationAllowanceManager to change allowance state for application: $applicationPackageName, enable: $enableApplication"
            )
            App.getNotificationAllowanceManager(applicationContext).changeAllowanceStateForApplication(
                applicationPackageName,
                enableApplication
            )
        }
    }
}
