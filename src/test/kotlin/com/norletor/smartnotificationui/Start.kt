/*
 * A runnable walk-through rather than a check. It boots the app under Robolectric, creates
 * NotificationUIService from the start request the boot caused, and posts two high-importance
 * notifications. It then presses the notifications button on the command bar and prints the
 * drawer's visibility, each row's title and message, and the number of toasts up. It asserts
 * nothing, but waitFor and windows.first throw if the allowance list or the drawer window never
 * appears.
 */
package com.norletor.smartnotificationui

import android.app.NotificationManager
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.norletor.commoncommandbar.CommonCommandBarManager
import com.norletor.smartnotificationui.services.NotificationUIService
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Starts the app as the device does and prints what the drawer shows. Run: mvn -q test -Dtest=Start */
@RunWith(RobolectricTestRunner::class)
class Start {

    @Test
    fun start() {
        val app = Device.prepare()
        installApp("com.norletor.whiteboard")
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        Device.settle()
        // Robolectric records startService without running the service, so the recorded intent is
        // used to build and start it by hand.
        val started = shadowOf(app).nextStartedService
        Robolectric.buildService(NotificationUIService::class.java, started).create().startCommand(0, 1)
        val allowance = App.getNotificationAllowanceManager(app)
        // Waits until the allowance list has an entry, so the posted notifications meet a known
        // state for the package.
        Device.waitFor(8000) { runBlocking { allowance.applications.first() }.takeIf { it.isNotEmpty() } }

        // This notification is two minutes older than the second one, so it appears below it in
        // the newest-first list.
        val first = Device.notification("com.norletor.whiteboard", 1, "Lesson saved", "Math, period 2", System.currentTimeMillis() - 120_000)
        val second = Device.notification("com.norletor.whiteboard", 2, "Share ready", "3 students joined")
        val ranking = rankingMap(first.key to NotificationManager.IMPORTANCE_HIGH, second.key to NotificationManager.IMPORTANCE_HIGH)
        Device.listener.onNotificationPosted(first, ranking)
        Device.listener.onNotificationPosted(second, ranking)
        Device.settle()
        CommonCommandBarManager.pressButton("button_notifications")
        Device.settle()

        val windows = Device.windows()
        val drawer = windows.first { it.findViewById<View>(R.id.notifications_list_view) != null }
        val list = drawer.findViewById<RecyclerView>(R.id.notifications_list_view)
        // Measuring and laying out at 800×2000 makes the RecyclerView create row views; without
        // this, childCount below could be 0.
        list.measure(0, 0); list.layout(0, 0, 800, 2000)
        println("Drawer visible: ${drawer.visibility == View.VISIBLE}, rows: ${list.adapter?.itemCount}")
        for (i in 0 until list.childCount) {
            val row = list.getChildAt(i)
            println("  ${row.findViewById<TextView>(R.id.notificationTitle).text} | ${row.findViewById<TextView>(R.id.notificationMessage).text}")
        }
        // Sums the item counts of every window holding a toast list, counting a missing adapter as
        // 0.
        val toasts = windows.mapNotNull { it.findViewById<RecyclerView>(R.id.toastList) }.sumOf { it.adapter?.itemCount ?: 0 }
        println("Toasts up: $toasts")
    }
}
