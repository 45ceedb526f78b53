/*
 * Checks NotificationsSettingsProvider through the content resolver. The fields list starts with
 * the do-not-disturb field, followed by one field per app, each with a summary, flags and a value.
 * Calls to getFieldValue and setFieldValue go to the registered provider instance directly. Remote
 * commands arrive as update calls on paths under the authority. Seeding runs in the background, so
 * tests wait on Device.waitFor or Device.until and then check the allowance manager, the
 * notification-center settings, the secure system flag per package and the URIs notified on the
 * resolver.
 */
package com.norletor.smartnotificationui.settings

import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import com.norletor.commonframework.SMARTPersistenceSettings
import com.norletor.settingsprovider.contracts.SettingsContract
import com.norletor.settingsprovider.contracts.SettingsContract.FieldFlag
import com.norletor.smartnotificationui.App
import com.norletor.smartnotificationui.Device
import com.norletor.smartnotificationui.installApp
import com.norletor.smartnotificationui.R
import com.norletor.smartnotificationui.notificationAllowance.NotificationAllowanceState.Allowed
import com.norletor.smartnotificationui.notificationAllowance.NotificationAllowanceState.NotAllowed
import com.norletor.smartnotificationui.notificationAllowance.NotificationAllowanceState.Pending
import com.norletor.smartnotificationui.notificationCenterSettings.OnOffSettingValue
import com.norletor.smartnotificationui.services.NotificationUIService
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowContentResolver

/** The settings provider as the device's Settings app and remote manager use it. */
@RunWith(RobolectricTestRunner::class)
class NotificationsSettingsProviderTest {

    /**
     * Holds columns 0, 3, 8 and 9 of a fields row. value is null while the column is null, meaning
     * the value has not been loaded yet.
     */
    private data class Field(val key: String, val summary: String?, val flags: Int, val value: Int?)

    private val authority = "com.norletor.smartnotificationui.settings.NotificationsSettingsProvider"
    private val dnd = "ACTION_ALL_NOTIFICATIONS"
    private val resolver get() = Device.app.contentResolver
    private val allowance get() = App.getNotificationAllowanceManager(Device.app)
    /**
     * The provider instance registered for the authority, used to call its field methods without
     * going through a cursor.
     */
    private val provider get() =
        ShadowContentResolver.getProvider(Uri.parse("content://$authority")) as NotificationsSettingsProvider

    /**
     * generateSequence stops once moveToNext returns false, and use closes the cursor even if
     * reading a row fails.
     */
    private fun fields(): List<Field> =
        resolver.query(SettingsContract.fieldsUri(authority), null, null, null, null)!!.use { c ->
            generateSequence { c.takeIf { it.moveToNext() } }.map {
                Field(it.getString(0), it.getString(3), it.getInt(8), if (it.isNull(9)) null else it.getInt(9))
            }.toList()
        }

    private fun field(key: String) = fields().firstOrNull { it.key == key }

    /**
     * Returns -1 when the package has no stored flag yet.
     */
    private fun systemFlag(pkg: String) = Settings.Secure.getInt(resolver, "smart_notifications_enabled_$pkg", -1)

    private fun command(path: String, values: ContentValues?) =
        resolver.update(Uri.parse("content://$authority/$path"), values, null, null)

    private fun values(vararg pairs: Pair<String, Any>) =
        ContentValues().apply { pairs.forEach { (k, v) -> if (v is Boolean) put(k, v) else put(k, v.toString()) } }

    private fun doNotDisturb() =
        runBlocking { App.getNotificationCenterSettingsManager(Device.app).doNotDisturbSettings.first() }.doNotDisturbMode

    /**
     * Installs the apps, wakes the provider with a query and waits until every field has its value,
     * then lets the app-list request that those value reads made finish.
     */
    private fun start(): List<Field> {
        Device.prepare()
        installApp("com.norletor.whiteboard", "Whiteboard")
        installApp("com.norletor.annotate", "annotate")
        installApp("com.norletor.updateservice", "Updates")
        installApp("com.example.alpha", "Zoo chat")
        installApp("com.example.muted", "muted", notificationsOn = false)
        installApp("com.example.zoo", "Art club")
        // The first query wakes the provider. It may still return fields without values.
        fields()
        // Seven fields means do-not-disturb plus six apps. Per the order checked below, the
        // installed updateservice package is not one of them.
        return Device.waitFor(10_000) { fields().takeIf { f -> f.size == 7 && f.all { it.value != null } } }
            .also { Device.settle() }
    }

    @Test
    fun beforeStartUpValuesArePlaceholdersAndWritesAreRefused() {
        Device.prepare()
        // Before start-up the value is a non-Boolean placeholder and writes return false. Only the
        // do-not-disturb field is listed, with no summary, flags 0 and no value.
        assertFalse(provider.getFieldValue(dnd) is Boolean)
        assertFalse(provider.setFieldValue(dnd, true))
        assertEquals(listOf(Field(dnd, null, 0, null)), fields())
    }

    @Test
    fun startUpSeedsAllowanceAndListsSmartThenThirdPartyFieldsByName() {
        val fields = start()
        // Smart packages come first, then third-party apps ordered by label, ignoring case. "Art
        // club" (zoo), "muted" and "Zoo chat" (alpha) give zoo, muted, alpha; ordering by
        // character code would put "muted" last.
        assertEquals(
            listOf(dnd, "com.norletor.annotate", Device.app.packageName, "com.norletor.whiteboard",
                "com.example.zoo", "com.example.muted", "com.example.alpha"),
            fields.map { it.key }
        )
        val pendingSummary = Device.app.getString(R.string.notifications_pending_state)
        // Only the third-party apps whose notifications are on are seeded as Pending. The muted
        // one is seeded NotAllowed.
        assertEquals(listOf("com.example.zoo", "com.example.alpha"), fields.filter { it.summary == pendingSummary }.map { it.key })
        // Do-not-disturb is off, the three smart apps are on, and the three third-party apps read
        // 0.
        assertEquals(listOf(0, 1, 1, 1, 0, 0, 0), fields.map { it.value })
        assertEquals(NotAllowed, allowance.getAllowanceStateForApp("com.example.muted"))
        @Suppress("DEPRECATION")
        assertTrue(SettingsContract.REFRESH_UI_URI in shadowOf(resolver).notifiedUris.map { it.uri })
    }

    @Test
    fun doNotDisturbFieldStoresSettingAndDisablesEveryAppField() {
        start()
        assertTrue(provider.setFieldValue(dnd, true))
        // drop(1) skips the do-not-disturb field itself. Turning the mode on sets the Disabled
        // flag on every app field, and turning it off clears the flag on all of them.
        Device.until { fields().drop(1).all { it.flags and FieldFlag.Disabled.mask != 0 } }
        assertEquals(OnOffSettingValue.On, doNotDisturb())
        assertEquals(1, field(dnd)?.value)

        provider.setFieldValue(dnd, false)
        Device.until { fields().all { it.flags and FieldFlag.Disabled.mask == 0 } }
        assertEquals(OnOffSettingValue.Off, doNotDisturb())
    }

    @Test
    fun appFieldWriteChangesAllowanceAndSystemFlagUnknownKeyIsFalse() {
        start()
        provider.setFieldValue("com.norletor.whiteboard", false)
        // Writing false gives a field value of 0 and NotAllowed, and stores 0 as the package's
        // secure system flag.
        Device.until { field("com.norletor.whiteboard")?.value == 0 && allowance.getAllowanceStateForApp("com.norletor.whiteboard") == NotAllowed }
        assertEquals(0, systemFlag("com.norletor.whiteboard"))
        // For an unknown package, a write returns false and a read returns false.
        assertFalse(provider.setFieldValue("com.example.unknown", true))
        assertEquals(false, provider.getFieldValue("com.example.unknown"))
    }

    @Test
    fun systemNotificationsFlagFollowsAllowance() {
        start()
        // The flag stays unset until the allowance changes, then follows it as 0 or 1.
        assertEquals(-1, systemFlag("com.example.alpha"))
        runBlocking { allowance.changeAllowanceStateForApplication("com.example.alpha", false) }
        Device.until { systemFlag("com.example.alpha") == 0 }
        runBlocking { allowance.changeAllowanceStateForApplication("com.example.alpha", true) }
        Device.until { systemFlag("com.example.alpha") == 1 }
    }

    @Test
    fun installedPackageIsAddedAndShownDeletedOneRemovedAndHiddenNextOneRefreshesUi() {
        start()
        installApp("com.example.fresh", "Fresh")
        Device.app.sendBroadcast(Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.fresh")))
        val added = Device.waitFor(10_000) { field("com.example.fresh")?.takeIf { it.value != null } }
        // A newly added package is listed without the Invisible flag and starts as Pending.
        assertEquals(0, added.flags and FieldFlag.Invisible.mask)
        assertEquals(Pending, allowance.getAllowanceStateForApp("com.example.fresh"))

        shadowOf(Device.app.packageManager).removePackage("com.example.fresh")
        Device.app.sendBroadcast(Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.fresh")))
        // After removal the field stays in the list with the Invisible flag set, and the allowance
        // entry is dropped.
        Device.until { (field("com.example.fresh")?.flags ?: 0) and FieldFlag.Invisible.mask != 0 }
        Device.until { allowance.getAllowanceStateForApp("com.example.fresh") == null }

        // Settling first and then clearing the notified URIs means the refresh URI found later
        // comes only from the next install.
        Device.settle()
        shadowOf(resolver).notifiedUris.clear()
        installApp("com.example.next", "Next")
        Device.app.sendBroadcast(Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.next")))
        Device.until { allowance.getAllowanceStateForApp("com.example.next") != null }
        Device.settle()
        @Suppress("DEPRECATION")
        assertTrue(SettingsContract.REFRESH_UI_URI in shadowOf(resolver).notifiedUris.map { it.uri })
    }

    @Test
    fun remoteCommandsChangeAllowanceAndDoNotDisturbAndRejectBadPayloads() {
        start()
        // update returns 1 for an accepted command. It returns -1 for null or empty values, a
        // missing package, an "enabled" that is not a boolean, and an unknown path.
        assertEquals(1, command("enable_notifications", values("package" to "com.example.alpha", "enabled" to true)))
        assertEquals(1, command("do_not_disturb_mode", values("enabled" to true)))
        Device.until { allowance.getAllowanceStateForApp("com.example.alpha") == Allowed }
        Device.until { doNotDisturb() == OnOffSettingValue.On }

        assertEquals(-1, command("do_not_disturb_mode", null))
        assertEquals(-1, command("do_not_disturb_mode", values()))
        assertEquals(-1, command("enable_notifications", values("enabled" to true)))
        assertEquals(-1, command("enable_notifications", values("package" to "com.example.zoo", "enabled" to "yes")))
        assertEquals(-1, command("notifications", values("enabled" to true)))
    }

    @Test
    fun iqModeChangeStartsUiService() {
        start()
        // A change notified on the IQ mode URI makes the provider start NotificationUIService.
        resolver.notifyChange(SMARTPersistenceSettings.getIqModeUri(), null)
        val started = Device.waitFor(10_000) { shadowOf(Device.app).nextStartedService }
        assertEquals(NotificationUIService::class.java.name, started.component?.className)
    }
}
