/*
 * Coroutine exception handler that logs uncaught coroutine failures as errors under the
 * NotificationsSettingsProvider tag.
 */
package com.norletor.smartnotificationui.settings

import com.norletor.smartnotificationui.notificationAllowance.logError
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

/**
 * The key parameter can only be the CoroutineExceptionHandler key, which lets the coroutine
 * context find this element as its exception handler.
 */
internal class SettingsExceptionHandler(key: CoroutineExceptionHandler.Key) : AbstractCoroutineContextElement(key),
	CoroutineExceptionHandler {
	override fun handleException(context: CoroutineContext, exception: Throwable) {
		logError("NotificationsSettingsProvider", "NotificationsSettingsProvider Error: ", exception)
	}
}
