/*
 * Sends the boot broadcast under Robolectric, then checks that NotificationUIService was asked to
 * start and that the allowance manager comes to list both installed packages.
 */
package com.norletor.smartnotificationui

import android.content.Intent
import com.norletor.smartnotificationui.services.NotificationUIService
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BootCompletedTest {

    @Test
    fun bootStartsServiceAndSeedsAllowanceFromInstalledApps() {
        val app = Device.prepare()
        installApp("com.norletor.whiteboard")
        installApp("com.example.chat")

        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        Device.settle(2)

        assertEquals(NotificationUIService::class.java.name, shadowOf(app).nextStartedService.component?.className)
        val allowance = App.getNotificationAllowanceManager(app)
        // The allowance list fills asynchronously, so this polls for up to 8 seconds until it has
        // at least two entries. waitFor throws AssertionError on timeout.
        val apps = Device.waitFor(8000) {
            runBlocking { allowance.applications.first() }.takeIf { it.size >= 2 }
        }
        // The app's own package is dropped before comparing, so only the two installed packages
        // are matched.
        assertEquals(
            setOf("com.norletor.whiteboard", "com.example.chat"),
            apps.map { it.packageName }.filter { it != app.packageName }.toSet()
        )
    }
}
