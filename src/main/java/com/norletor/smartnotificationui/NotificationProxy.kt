/*
 * Calls NotificationListenerService.registerAsSystemService by reflection, so a listener instance
 * registers itself for the user returned by SMARTUserHandle. Reflection failures of the four
 * caught kinds are logged with stack traces and swallowed, so callers get no signal that
 * registration failed.
 */
package com.norletor.smartnotificationui

import android.content.ComponentName
import android.content.Context
import android.service.notification.NotificationListenerService

import com.norletor.commonframework.SMARTUserHandle
import com.norletor.smartnotificationui.notificationAllowance.logDebug
import com.norletor.smartnotificationui.notificationAllowance.logError

import java.lang.reflect.InvocationTargetException

private const val TAG = "NotificationProxy"

/**
 *  use reflection to call 'registerAsSystemService' on a NotificationListenerService
 */
object NotificationProxy {

    fun registerAsSystemService(ns: NotificationListenerService?, ctx: Context) {
        try {
            logDebug(TAG, "registerAsSystemService")
            // The lookup needs the exact signature (Context, ComponentName, int); Int::class.java
            // resolves to primitive int, which matches that parameter.
            val method = Class.forName("android.service.notification.NotificationListenerService")
                .getMethod(
                    "registerAsSystemService",
                    Context::class.java, ComponentName::class.java, Int::class.java
                )
            // The component is the context's package plus the context class's canonical name.
            // canonicalName is null for anonymous or local classes, which makes !! throw an
            // uncaught NullPointerException. Exceptions other than the four caught also propagate.
            method.invoke(
                ns,
                ctx,
                ComponentName(ctx.packageName, ctx.javaClass.canonicalName!!),
                SMARTUserHandle.getUserHandle()
            )

        } catch (e: ClassNotFoundException) {
            logError(TAG, "Failed to register NotificationListenerService. Reason: Class not found", e)
            e.printStackTrace()
        } catch (e: NoSuchMethodException) {
            logError(TAG, "Failed to register NotificationListenerService. Reason: No such method", e)
            e.printStackTrace()
        } catch (e: InvocationTargetException) {
            logError(TAG, "Failed to register NotificationListenerService. Reason: InvocationTarget", e)
            e.printStackTrace()
        } catch (e: IllegalAccessException) {
            logError(TAG, "Failed to register NotificationListenerService. Reason: Illegal access", e)
            e.printStackTrace()
        }
    }
}
