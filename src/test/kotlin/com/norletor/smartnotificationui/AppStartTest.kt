/*
 * Robolectric tests of app startup. One checks that, after Device.prepare, the settings manager
 * reports Do Not Disturb as Off, and that the notification filter rejects a title with a listed
 * keyword but allows a plain one. The other builds an in-memory Room database and checks that
 * startUp on the settings storage leaves a Do Not Disturb row behind.
 */
package com.norletor.smartnotificationui

import androidx.room.Room
import com.norletor.smartnotificationui.filtering.NotificationFilter
import com.norletor.smartnotificationui.notificationCenterSettings.DoNotDisturbSetting
import com.norletor.smartnotificationui.notificationCenterSettings.OnOffSettingValue
import com.norletor.smartnotificationui.notificationCenterSettings.storage.NotificationCenterSettingsStorageImpl
import com.norletor.smartnotificationui.notificationCenterSettings.storage.localSource.LocalNotificationCenterSettingsSource
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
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
        // first() takes the flow's current value, so the assertion sees the setting as stored
        // right after startup.
        val stored = runBlocking { settings.doNotDisturbSettings.first() }
        assertEquals(OnOffSettingValue.Off, stored.doNotDisturbMode)

        val spam = Device.notification("com.example.chat", 1, "Casino night", "Join us")
        assertFalse(NotificationFilter.notificationAllowed(app, spam))
        val plain = Device.notification("com.example.chat", 2, "Lunch", "At noon")
        assertTrue(NotificationFilter.notificationAllowed(app, plain))
    }

    @Test
    fun settingsStorageStartUpWritesMissingDoNotDisturbSetting() {
        val database = Room.inMemoryDatabaseBuilder(Device.prepare(), NotificationCenterDatabase::class.java).build()
        val storage = NotificationCenterSettingsStorageImpl(
            LocalNotificationCenterSettingsSource(database.notificationCenterSettingsDao(), Dispatchers.IO), Dispatchers.IO
        )
        // withTimeout fails the test after 5 seconds if startUp suspends without finishing, rather
        // than letting it hang.
        runBlocking { withTimeout(5_000) { storage.startUp() } }
        // Reading the setting back by name and getting a DoNotDisturbSetting shows that startUp
        // wrote the row the empty database lacked.
        assertTrue(runBlocking { storage.getSettingByName("do_not_disturb") } is DoNotDisturbSetting)
    }
}
