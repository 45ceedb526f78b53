/*
 * End-to-end Robolectric tests of the notification path. Notifications are posted to the app's
 * NotificationListener with a ranking map, pass the filter and the per-app allowance state, and
 * land in the NotificationStorage lists that the tests read back. Allowance states are seeded
 * through handleAllAppsRequest. They are then changed by the app's own permission-request
 * notification, by UserActionNotificationReceiver intents, or by a new app list. Because the work
 * runs on coroutines, most checks settle or poll the main looper instead of asserting at once.
 */
package com.norletor.smartnotificationui

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.os.Process
import android.os.UserHandle
import android.provider.Settings
import android.service.notification.StatusBarNotification
import com.norletor.commonframework.app.State
import com.norletor.commonframework.app.model.AppInfo
import com.norletor.smartnotificationui.filtering.NotificationFilter
import com.norletor.smartnotificationui.notificationAllowance.NotificationAllowanceState
import com.norletor.smartnotificationui.notificationAllowance.NotificationAllowanceState.Allowed
import com.norletor.smartnotificationui.notificationAllowance.NotificationAllowanceState.NotAllowed
import com.norletor.smartnotificationui.notificationAllowance.NotificationAllowanceState.Pending
import com.norletor.smartnotificationui.notificationCenterSettings.DoNotDisturbSetting
import com.norletor.smartnotificationui.notificationCenterSettings.OnOffSettingValue
import com.norletor.smartnotificationui.receivers.UserActionNotificationReceiver
import com.norletor.smartnotificationui.utils.NotificationAction
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotificationFlowTest {

    private lateinit var app: App
    /**
     * A getter rather than a stored value, so each use fetches the manager for the App that setUp
     * created for this test.
     */
    private val allowance get() = App.getNotificationAllowanceManager(app)
    /**
     * NotificationStorage is a Kotlin object, so this is one instance shared across tests;
     * Device.prepare clears its lists before each test.
     */
    private val storage = NotificationStorage
    /**
     * Robolectric's shadow of the system NotificationManager, used to read what the app itself
     * posted, such as the permission request.
     */
    private val shade get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    @Before
    fun setUp() {
        app = Device.prepare()
    }

    /**
     * Each pair is a package name and the flag passed as AppInfo.App's second argument. Handling
     * is asynchronous, so this waits until every listed package has an allowance state.
     */
    private fun seed(vararg apps: Pair<String, Boolean>) {
        runBlocking { allowance.handleAllAppsRequest(apps.map { AppInfo(AppInfo.App(it.first, it.second), State.INSTALLED) }) }
        Device.until { apps.all { allowance.getAllowanceStateForApp(it.first) != null } }
    }

    private fun stateOf(pkg: String) = allowance.getAllowanceStateForApp(pkg)

    /**
     * Polls, for up to the default 10 seconds, until the package's state equals the one given.
     */
    private fun waitForState(pkg: String, state: NotificationAllowanceState) =
        Device.waitFor { stateOf(pkg).takeIf { it == state } }

    /**
     * The one-entry ranking map lets the listener find this key's importance. Four settle rounds
     * give the background work about 100 ms of sleeps (4 × 25 ms).
     */
    private fun post(sbn: StatusBarNotification, importance: Int = NotificationManager.IMPORTANCE_DEFAULT) {
        Device.listener.onNotificationPosted(sbn, rankingMap(sbn.key to importance))
        Device.settle(4)
    }

    private fun listedKeys() = storage.resultingNotificationsList.map { it.key }

    /**
     * The request code is action.hashCode(), so distinct actions give distinct PendingIntents,
     * while repeating an action reuses the same one.
     */
    private fun broadcast(action: String) =
        PendingIntent.getBroadcast(app, action.hashCode(), Intent(action), PendingIntent.FLAG_IMMUTABLE)

    /**
     * Returns an already cancelled PendingIntent, so any later send of it fails. It serves as a
     * delete intent that can never be delivered.
     */
    private fun cancelled(action: String) = broadcast(action).apply { cancel() }

    /**
     * True if Robolectric recorded any broadcast with this action.
     */
    private fun sent(action: String) = shadowOf(app).broadcastIntents.any { it.action == action }

    @Test
    fun allowedAppIsListedNewestFirstAndToastedByImportance() {
        seed(WHITEBOARD to true)
        val now = System.currentTimeMillis()
        val high = Device.notification(WHITEBOARD, 1, "High", "text", now - 3000)
        val default = Device.notification(WHITEBOARD, 2, "Default", "text", now - 2000)
        val low = Device.notification(WHITEBOARD, 3, "Low", "text", now - 1000)
        // One ranking map holding all three keys is passed to every post, and each post looks up
        // its own key in it.
        val ranking = rankingMap(high.key to NotificationManager.IMPORTANCE_HIGH,
            default.key to NotificationManager.IMPORTANCE_DEFAULT, low.key to NotificationManager.IMPORTANCE_LOW)
        // Posted back to back, as the system does.
        listOf(high, default, low).forEach { Device.listener.onNotificationPosted(it, ranking) }
        Device.settle(4)

        // The list is newest first by post time: low (now-1000) comes before default (now-2000),
        // which comes before high (now-3000).
        assertEquals(listOf(low.key, default.key, high.key), listedKeys())
        // Only the IMPORTANCE_HIGH notification goes to the immediate toasts.
        assertEquals(listOf(high.key), storage.immediateNotifications.map { it.key })
        // Opportunistic toasts hold default and then high, but not low, so an importance below
        // default keeps a notification out of toasts.
        assertEquals(listOf(default.key, high.key), storage.opportunisticNotifications.map { it.key })
    }

    @Test
    fun filterRejectsWhatTheCenterDoesNotShow() {
        seed(WHITEBOARD to true, SYNC_SERVICE to true)
        // The same notification is re-wrapped for user handle 10, a different user from the test
        // process's own.
        val otherUser = Device.notification(WHITEBOARD, 1, "Title", "text").let {
            StatusBarNotification(WHITEBOARD, WHITEBOARD, 1, null, Process.myUid(), 0, it.notification, UserHandle.of(10), null, it.postTime)
        }
        // Each entry breaks one rule: wrong user, group summary, empty title, null text, a listed
        // keyword in the title or the text, or the foreground-service flag.
        val rejected = listOf(
            otherUser,
            Device.notification(WHITEBOARD, 2, "Title", "text") { setGroup("g").setGroupSummary(true) },
            Device.notification(WHITEBOARD, 3, "", "text"),
            Device.notification(WHITEBOARD, 4, "Title", null),
            Device.notification(WHITEBOARD, 5, "Casino night", "text"),
            Device.notification(WHITEBOARD, 6, "Title", "You won the lottery"),
            Device.notification(WHITEBOARD, 7, "Title", "text").apply { notification.flags = notification.flags or Notification.FLAG_FOREGROUND_SERVICE },
        )
        rejected.forEach { post(it) }
        assertTrue(listedKeys().isEmpty())

        // The same keyword title is allowed when SYNC_SERVICE posts it, so the keyword check does
        // not apply to that package.
        val fromNonUiSmartApp = Device.notification(SYNC_SERVICE, 8, "Casino night", "text")
        assertTrue(NotificationFilter.notificationAllowed(app, fromNonUiSmartApp))
    }

    @Test
    fun pendingAppIsCachedAskedOnceAndEnabledFromTheRequest() {
        seed(CHAT to true)
        val first = Device.notification(CHAT, 1, "Anna", "Hi")
        // CHAT is still Pending, so its first notification is held back and not listed.
        post(first)
        assertTrue(listedKeys().isEmpty())
        // The app posts its permission request under id CHAT.hashCode(), which gives one request
        // per package.
        val uan = shade.getNotification(CHAT.hashCode())
        // The system hands the posted request back to the listener.
        post(StatusBarNotification(app.packageName, app.packageName, CHAT.hashCode(), null, Process.myUid(), 0, uan, Process.myUserHandle(), null, System.currentTimeMillis()))
        val second = Device.notification(CHAT, 2, "Anna", "Are you there?")
        post(second)
        // assertSame shows the request was not reposted: the second notification is cached without
        // asking again.
        assertSame(uan, shade.getNotification(CHAT.hashCode()))

        // Sending action 0 of the request moves CHAT to Allowed. Both cached notifications are
        // then listed and the request is cancelled.
        uan.actions[0].actionIntent.send()
        waitForState(CHAT, Allowed)
        // containsAll makes the check independent of the order the two are listed in.
        Device.waitFor { listedKeys().takeIf { it.containsAll(listOf(first.key, second.key)) } }
        assertNull(shade.getNotification(CHAT.hashCode()))
    }

    @Test
    fun disablingDropsTheAppsNotificationsCacheAndRequest() {
        seed(CHAT to true, WHITEBOARD to true)
        post(Device.notification(CHAT, 1, "Anna", "Hi"))
        // Action 1 of the request is the refusal. It clears the request and drops CHAT's cache, so
        // getCachedNotificationsForApplication returns null.
        shade.getNotification(CHAT.hashCode()).actions[1].actionIntent.send()
        waitForState(CHAT, NotAllowed)
        Device.settle(4)
        assertNull(shade.getNotification(CHAT.hashCode()))
        assertNull(storage.pendingNotificationsCache.getCachedNotificationsForApplication(CHAT))

        val lesson = Device.notification(WHITEBOARD, 2, "Lesson", "saved")
        post(lesson)
        assertEquals(listOf(lesson.key), listedKeys())
        // A direct call with enabled=false also works on an app that is already Allowed, and it
        // removes that app's listed notifications.
        UserActionNotificationReceiver().onReceive(app, request(WHITEBOARD, false))
        waitForState(WHITEBOARD, NotAllowed)
        Device.waitFor { listedKeys().takeIf { it.isEmpty() } }
    }

    @Test
    fun receiverRefusesWrongActionAndMissingExtras() {
        seed(CHAT to true)
        val receiver = UserActionNotificationReceiver()
        // The four calls cover, in turn, a wrong action, a missing package_name, a missing
        // notifications_enabled and a null intent.
        receiver.onReceive(app, request(CHAT, true).setAction("other"))
        receiver.onReceive(app, request(CHAT, true).apply { removeExtra("package_name") })
        receiver.onReceive(app, request(CHAT, true).apply { removeExtra("notifications_enabled") })
        receiver.onReceive(app, null)
        Device.settle(10)
        // CHAT is still Pending after ten settle rounds (250 ms of sleeps), so none of the four
        // calls changed its state.
        assertEquals(Pending, stateOf(CHAT))
    }

    /**
     * Builds the well-formed request that the previous test spoils one part at a time.
     */
    private fun request(pkg: String, enabled: Boolean) =
        Intent("com.norletor.smartnotificationui.ENABLE_NOTIFICATIONS_FOR_APP")
            .putExtra("package_name", pkg).putExtra("notifications_enabled", enabled)

    @Test
    fun appListSeedsThenReconcilesStatesAndRemovals() {
        seed(WHITEBOARD to true, CHAT to true, MUTED to false, GAME to true)
        // The seeded states follow the packages and flags: WHITEBOARD with true is Allowed, CHAT
        // and GAME with true are Pending, and MUTED with false is NotAllowed.
        assertEquals(listOf(Allowed, Pending, NotAllowed, Pending), listOf(WHITEBOARD, CHAT, MUTED, GAME).map(::stateOf))

        val deleted = mutableListOf<String>()
        // UNDISPATCHED starts the collector right away, before launch returns, so the deletion
        // emitted by the next request is not missed.
        val collector = GlobalScope.launch(Dispatchers.Default, CoroutineStart.UNDISPATCHED) {
            allowance.deletedApplications.collect { deleted.add(it) }
        }
        runBlocking {
            // The new list flips every flag and leaves GAME out.
            allowance.handleAllAppsRequest(listOf(WHITEBOARD to false, CHAT to false, MUTED to true).map {
                AppInfo(AppInfo.App(it.first, it.second), State.INSTALLED)
            })
        }
        // WHITEBOARD and CHAT become NotAllowed, MUTED becomes Allowed, and GAME loses its state
        // entirely.
        val expected = listOf(NotAllowed, NotAllowed, Allowed, null)
        Device.waitFor { listOf(WHITEBOARD, CHAT, MUTED, GAME).map(::stateOf).takeIf { it == expected } }
        // GAME is reported exactly once on deletedApplications.
        Device.waitFor { deleted.takeIf { it == listOf(GAME) } }
        // GlobalScope is not tied to the test, so the collector has to be cancelled by hand.
        collector.cancel()
    }

    @Test
    fun systemRemovalTakesTheNotificationOffTheList() {
        seed(WHITEBOARD to true)
        val lesson = Device.notification(WHITEBOARD, 1, "Lesson", "saved")
        post(lesson)
        // The system's removal callback takes the same key off the list.
        Device.listener.onNotificationRemoved(lesson)
        Device.settle(4)
        assertTrue(listedKeys().isEmpty())
    }

    @Test
    fun connectingPostsActiveNotificationsOnceSettingsAreReady() {
        val lesson = Device.notification(WHITEBOARD, 1, "Lesson", "saved")
        // The notification is already active before the connection, so only onListenerConnected
        // can pick it up.
        shadowOf(Device.listener).addActiveNotification(lesson)
        Device.listener.onListenerConnected()
        Device.settle(4)
        // Nothing is listed yet because WHITEBOARD has no allowance state until seed runs.
        assertTrue(listedKeys().isEmpty())
        seed(WHITEBOARD to true)
        // Once seeding completes, the notification appears without being posted again.
        Device.waitFor { listedKeys().takeIf { it == listOf(lesson.key) } }
    }

    @Test
    fun cleanupClearsClearableNotificationsUnlessTurnedOff() {
        seed(WHITEBOARD to true)
        val clearable = Device.notification(WHITEBOARD, 1, "Lesson", "saved") { setDeleteIntent(cancelled("lesson")) }
        val ongoing = Device.notification(WHITEBOARD, 2, "Recording", "on") { setOngoing(true) }
        post(clearable); post(ongoing)

        // With clean_up_third_party_apps at 0, the CLEANUP broadcast leaves both notifications in
        // place.
        Settings.Global.putInt(app.contentResolver, "clean_up_third_party_apps", 0)
        app.sendOrderedBroadcast(Intent(CLEANUP), null)
        Device.settle(4)
        assertEquals(2, listedKeys().size)

        Settings.Global.putInt(app.contentResolver, "clean_up_third_party_apps", 1)
        app.sendOrderedBroadcast(Intent(CLEANUP), null)
        Device.settle(4)
        // With cleanup on, the clearable notification is removed even though its delete intent is
        // cancelled, and only the ongoing one stays.
        assertEquals(listOf(ongoing.key), listedKeys())
    }

    @Test
    fun doNotDisturbClearsTheListAndBlocksUntilOff() {
        seed(WHITEBOARD to true)
        val settings = App.getNotificationCenterSettingsManager(app)
        post(Device.notification(WHITEBOARD, 1, "Lesson", "saved"))
        // Turning Do Not Disturb on empties the list, and a notification posted while it is on is
        // not listed.
        runBlocking { settings.updateSetting(DoNotDisturbSetting(doNotDisturbMode = OnOffSettingValue.On)) }
        Device.waitFor { listedKeys().takeIf { it.isEmpty() } }
        post(Device.notification(WHITEBOARD, 2, "Quiz", "ready"))
        assertTrue(listedKeys().isEmpty())

        runBlocking { settings.updateSetting(DoNotDisturbSetting(doNotDisturbMode = OnOffSettingValue.Off)) }
        // The Off update takes effect later, so this waits for the filter's flag to come back
        // before posting.
        Device.until { NotificationFilter.isNotificationsEnabled }
        post(Device.notification(WHITEBOARD, 3, "Quiz", "ready"))
        assertEquals(1, listedKeys().size)
    }

    @Test
    fun actionsReachTheirIntentsAndRemoveNotifications() {
        seed(WHITEBOARD to true)
        // The listener is called directly, with no views involved.
        val actions = NotificationActionListener(app)
        val opened = Device.notification(WHITEBOARD, 1, "Open", "me") {
            setContentIntent(broadcast("open")).setAutoCancel(true)
            for (name in listOf("a1", "a2", "a3")) addAction(Notification.Action.Builder(null, name, broadcast(name)).build())
        }
        val swiped = Device.notification(WHITEBOARD, 2, "Swipe", "me") { setDeleteIntent(broadcast("deleted")) }
        val kept = Device.notification(WHITEBOARD, 3, "Keep", "me") { setOngoing(true) }
        val stale = Device.notification(WHITEBOARD, 6, "Stale", "me") { setDeleteIntent(cancelled("stale")) }
        post(opened, NotificationManager.IMPORTANCE_HIGH); post(swiped, NotificationManager.IMPORTANCE_HIGH); post(kept); post(stale)

        // ACTION_1 to ACTION_3 send the three action intents, and CLICK sends the content intent.
        // Because of setAutoCancel, the click also removes the notification.
        actions.onAction(NotificationAction.ACTION_1, opened)
        actions.onAction(NotificationAction.ACTION_2, opened)
        actions.onAction(NotificationAction.ACTION_3, opened)
        actions.onAction(NotificationAction.CLICK, opened)
        actions.onAction(NotificationAction.SWIPE, swiped)
        // Swiping an ongoing notification leaves it listed.
        actions.onAction(NotificationAction.SWIPE, kept)
        // A swipe removes stale even though its delete intent cannot be sent.
        actions.onAction(NotificationAction.SWIPE, stale)
        Device.settle(4)
        assertTrue(listOf("a1", "a2", "a3", "open", "deleted").all(::sent))
        assertEquals(listOf(kept.key), listedKeys())

        val toast = Device.notification(WHITEBOARD, 4, "Toast", "me")
        post(toast, NotificationManager.IMPORTANCE_HIGH)
        actions.onAction(NotificationAction.REMOVE_ALL_TOASTS, toast)
        Device.waitFor { storage.opportunisticNotifications.takeIf { it.isEmpty() } }
        // The removed toast's key is remembered in removedToastKeys.
        assertTrue(toast.key in storage.removedToastKeys)

        val timed = Device.notification(WHITEBOARD, 5, "Timed", "me")
        post(timed, NotificationManager.IMPORTANCE_HIGH)
        actions.onAction(NotificationAction.START_TOAST_TIMER, timed)
        Device.settle(4)
        // Right after START_TOAST_TIMER, the toast is still among the immediate ones.
        assertTrue(storage.immediateNotifications.any { it.key == timed.key })
        // It disappears within 8 seconds with no further action, so the timer alone removes it.
        Device.waitFor(8000) { storage.immediateNotifications.takeIf { list -> list.none { it.key == timed.key } } }
    }

    private companion object {
        const val WHITEBOARD = "com.norletor.whiteboard"
        const val SYNC_SERVICE = "com.norletor.syncservice"
        const val CHAT = "com.example.chat"
        const val MUTED = "com.example.muted"
        const val GAME = "com.example.game"
        const val CLEANUP = "com.norletor.kappiq.ui.cleunupui.CLEANUP"
    }
}
