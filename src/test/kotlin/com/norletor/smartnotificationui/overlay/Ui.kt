package com.norletor.smartnotificationui.overlay

import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import android.service.notification.StatusBarNotification
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.norletor.commoncommandbar.CommonCommandBarManager
import com.norletor.silentclient.SilentAction
import com.norletor.smartnotificationui.Device
import com.norletor.smartnotificationui.R
import com.norletor.smartnotificationui.overlay.notification.NotificationListAdapter
import com.norletor.smartnotificationui.rankingMap
import com.norletor.smartnotificationui.services.NotificationUIService
import com.norletor.userserviceclient.UserServiceConnection
import com.norletor.wallpapers.api.WallpaperApi
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import java.time.Duration

/** Runs the notification UI the way the app starts it; used by the overlay and service tests. */
internal object Ui {
    lateinit var service: ServiceController<NotificationUIService>
    private var startId = 0

    fun prepare() {
        Device.prepare()
        CommonCommandBarManager.reset(); SilentAction.reset(); UserServiceConnection.reset(); WallpaperApi.reset()
    }

    /** NotificationUIService.startService, then the system builds the started service. */
    fun start(show: Boolean = true) {
        NotificationUIService.startService(Device.app, show)
        service = Robolectric.buildService(NotificationUIService::class.java, shadowOf(Device.app).nextStartedService)
            .create().startCommand(0, ++startId)
        frames()
    }

    /** Hands the running service the starts the app asked for since, as the system would. */
    fun deliverStarts() {
        while (true) {
            val intent = shadowOf(Device.app).nextStartedService ?: break
            service.withIntent(intent).startCommand(0, ++startId)
        }
        frames()
    }

    /** Runs the main looper with the clock moving on (layout, animations, delayed posts). */
    fun frames(ms: Long = 100) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))


    val drawer: View get() = Device.windows().last { it.findViewById<View>(R.id.notifications_list_view) != null }
    val list: RecyclerView get() = drawer.findViewById(R.id.notifications_list_view)
    val toastWindow: View get() = Device.windows().last { it.findViewById<View>(R.id.toastList) != null }
    val toasts: RecyclerView get() = toastWindow.findViewById(R.id.toastList)
    fun <T : View> find(id: Int): T = drawer.findViewById(id)
    val bar get() = CommonCommandBarManager.getButton("button_notifications")!!

    /** Posts through the listener as the app's own package (needs no allowance); waits until listed. */
    fun post(id: Int, title: String, importance: Int = NotificationManager.IMPORTANCE_HIGH, ago: Long = 0,
             configure: Notification.Builder.() -> Unit = {}): StatusBarNotification {
        val sbn = Device.notification(Device.app.packageName, id, title, "Text $id", System.currentTimeMillis() - ago, configure)
        Device.listener.onNotificationPosted(sbn, rankingMap(sbn.key to importance))
        Device.until { listed(sbn) }
        return sbn
    }

    fun listed(sbn: StatusBarNotification): Boolean {
        val adapter = list.adapter as NotificationListAdapter
        return (0 until adapter.itemCount).any { adapter.getItem(it).key == sbn.key }
    }

    fun layout(view: View) {
        view.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
        view.layout(0, 0, 800, 2000)
    }
}
