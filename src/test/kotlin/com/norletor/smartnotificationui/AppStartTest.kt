package com.norletor.smartnotificationui

import com.norletor.smartnotificationui.filtering.NotificationFilter
import com.norletor.smartnotificationui.notificationCenterSettings.OnOffSettingValue
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    @Test
    fun startUpOpensDatabaseAndLoadsBlacklistedKeywords() {
        val app = Device.prepare()
        val settings = App.getNotificationCenterSettingsManager(app)
        val stored = runBlocking { settings.doNotDisturbSettings.first() }
        assertEquals(OnOffSettingValue.Off, stored.doNotDisturbMode)

        val spam = Device.notification("com.example.chat", 1, "Casino night", "Join us")
        assertFalse(NotificationFilter.notificationAllowed(app, spam))
        val plain = Device.notification("com.example.chat", 2, "Lunch", "At noon")
        assertTrue(NotificationFilter.notificationAllowed(app, plain))
    }
}
