package com.norletor.smartnotificationui

import android.app.Notification
import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Icon
import android.os.Looper
import android.os.Process
import android.os.SMARTInputFilterService
import android.provider.Settings
import android.service.notification.StatusBarNotification
import org.robolectric.RuntimeEnvironment
import com.norletor.smartnotificationui.services.NotificationListener
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowContextImpl
import org.robolectric.shadows.ShadowLooper

/**
 * The device's part under Robolectric: the board's system state after the setup wizard (setup
 * complete, IQ on, the "SMARTInputFilter" system service) and the notification service that
 * posts to the listener App registered.
 */
object Device {

    val app: App get() = RuntimeEnvironment.getApplication() as App

    fun prepare(): App {
        restartNotificationStorage()
        Settings.Secure.putInt(app.contentResolver, "user_setup_complete", 1)
        Settings.Global.putInt(app.contentResolver, "smart_iq_mode", 1)
        SMARTInputFilterService.resetInstance()
        Shadow.extract<ShadowContextImpl>(app.baseContext)
            .setSystemService("SMARTInputFilter", SMARTInputFilterService.getInstance())
        return app
    }

    /**
     * Robolectric keeps the app's Kotlin objects across tests while each test gets a new App, so
     * NotificationStorage is started again for that App as a new process would start it.
     */
    private fun restartNotificationStorage() {
        // Robolectric ends each test's App with onTerminate, which closes NotificationStorage.
        NotificationStorage.coroutineContext[kotlinx.coroutines.Job]?.cancel()
        val unsafe = sun.misc.Unsafe::class.java.getDeclaredField("theUnsafe").apply { isAccessible = true }.get(null) as sun.misc.Unsafe
        val job = NotificationStorage::class.java.getDeclaredField("supervisorJob")
        unsafe.putObject(unsafe.staticFieldBase(job), unsafe.staticFieldOffset(job), SupervisorJob())
        NotificationStorage::class.java.getDeclaredField("startUpHappened").apply { isAccessible = true }
            .setBoolean(NotificationStorage, false)
        with(NotificationStorage) {
            notifications.clear(); resultingNotificationsList.clear(); singleNotifications.clear()
            immediateNotifications.clear(); opportunisticNotifications.clear(); removedToastKeys.clear()
            removeToastJobs.clear(); pendingNotificationsCache.clear()
            notificationChangedListener = null; toastsChangedListener = null
        }
        com.norletor.smartnotificationui.filtering.NotificationFilter.isNotificationsEnabled = true
        App.getNotificationStorage(app).startUp()
    }

    val listener: NotificationListener
        get() = App::class.java.getDeclaredField("notificationListener")
            .apply { isAccessible = true }.get(app) as NotificationListener

    fun notification(
        pkg: String,
        id: Int,
        title: String?,
        text: String?,
        postTime: Long = System.currentTimeMillis(),
        configure: Notification.Builder.() -> Unit = {}
    ): StatusBarNotification {
        val notification = Notification.Builder(app, "test")
            .setSmallIcon(Icon.createWithBitmap(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)))
            .setContentTitle(title).setContentText(text).setWhen(postTime)
            .apply(configure).build()
        return StatusBarNotification(
            pkg, pkg, id, null, Process.myUid(), 0, notification, Process.myUserHandle(), null, postTime
        )
    }

    /** The overlay windows the app added to the window manager. */
    fun windows(): List<android.view.View> = Shadow.extract<org.robolectric.shadows.ShadowWindowManagerImpl>(
        app.getSystemService(Context.WINDOW_SERVICE)
    ).views

    /** Runs the main looper and lets the app's background coroutines settle. */
    fun settle(rounds: Int = 20) {
        repeat(rounds) {
            ShadowLooper.idleMainLooper()
            Thread.sleep(25)
        }
    }

    /** Waits, running the main looper, until the check holds. */
    fun until(timeoutMs: Long = 10_000, check: () -> Boolean) = waitFor(timeoutMs) { true.takeIf { check() } }

    fun <T> waitFor(timeoutMs: Long = 10_000, value: () -> T?): T {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            ShadowLooper.idleMainLooper()
            value()?.let { return it }
            if (System.currentTimeMillis() > end) throw AssertionError("timed out")
            Thread.sleep(20)
        }
    }
}

/**
 * Installs a package as the device's package manager would list it (Robolectric shows `name` as
 * its label), with its notifications flag in the system off when asked.
 */
fun installApp(packageName: String, label: String = packageName, notificationsOn: Boolean = true) {
    if (!notificationsOn) Settings.Secure.putInt(Device.app.contentResolver, "smart_notifications_enabled_$packageName", 0)
    val info = android.content.pm.PackageInfo().apply {
        this.packageName = packageName
        applicationInfo = android.content.pm.ApplicationInfo().apply {
            this.packageName = packageName
            name = label
        }
    }
    org.robolectric.Shadows.shadowOf(Device.app.packageManager).installPackage(info)
}

/** The ranking the system's notification service hands on with a posted notification. */
fun rankingMap(vararg importanceByKey: Pair<String, Int>): android.service.notification.NotificationListenerService.RankingMap {
    val rankings = importanceByKey.map { (key, importance) ->
        android.service.notification.NotificationListenerService.Ranking().apply {
            for ((field, value) in listOf("mKey" to key, "mImportance" to importance)) {
                javaClass.getDeclaredField(field).apply { isAccessible = true }.set(this, value)
            }
        }
    }
    return android.service.notification.NotificationListenerService.RankingMap(rankings.toTypedArray())
}
