/*
 * Drives the notification drawer's views under Robolectric through the Ui helper. It posts
 * notifications with set ages, reads the rows the RecyclerView lays out, and sends touch events to
 * click and swipe them. The second test checks that the clear button empties the list and moves
 * the badge from the command bar to a success badge. It also checks that the tips and
 * screen-record buttons appear only when their feature settings are on and their activities
 * resolve, a change seen only after the service restarts.
 */
package com.norletor.smartnotificationui.overlay

import android.app.Notification
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Intent
import android.os.SystemClock
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.norletor.smartnotificationui.Device
import com.norletor.smartnotificationui.R
import com.norletor.smartnotificationui.services.NotificationUIService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotificationPanelTest {
    private val app get() = Device.app

    @Before
    fun setUp() = Ui.prepare()

    /**
     * The request code is always 0, so these PendingIntents differ only by action.
     */
    private fun intent(action: String) = PendingIntent.getBroadcast(app, 0, Intent(action), PendingIntent.FLAG_IMMUTABLE)
    private fun action(title: String) = Notification.Action.Builder(null, title, intent(title)).build()
    private fun sent(action: String) = shadowOf(app).broadcastIntents.any { it.action == action }
    /**
     * Lays the list out first so that getChildAt returns a bound row.
     */
    private fun row(i: Int): View { Ui.layout(Ui.list); return Ui.list.getChildAt(i) }
    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun View.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE
    /**
     * One downTime is shared by every event of a gesture, while each event's own time is taken at
     * the moment it is sent.
     */
    private fun touch(view: View, action: Int, x: Float, y: Float, downTime: Long) =
        view.dispatchTouchEvent(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0))

    @Test
    fun rowsShowTitleTimeMessageAndFoldableButtonsAndClickOrSwipeActOnThem() {
        Ui.start()
        val minute = 60_000L
        Ui.post(1, "Old", ago = 2 * 24 * 60 * minute)
        Ui.post(2, "Hours", ago = 3 * 60 * minute)
        val swiped = Ui.post(3, "Minutes", ago = 5 * minute) { setDeleteIntent(intent("deleted")) }
        val reply = Notification.Action.Builder(null, "Reply", intent("reply"))
            .setSemanticAction(Notification.Action.SEMANTIC_ACTION_REPLY).build()
        val clicked = Ui.post(4, "New") {
            addAction(action("Open")); addAction(reply); addAction(action("Mark")); addAction(action("Later"))
            setContentIntent(intent("opened")); setAutoCancel(true)
        }

        // Rows are newest first, and each title carries its age. Under a minute shows as now, then
        // minutes, hours and days: 3*60 minutes shows 3 h and 2*24*60 minutes shows 2 d.
        assertEquals(listOf("New · now", "Minutes · 5 m", "Hours · 3 h", "Old · 2 d"), (0..3).map { row(it).text(R.id.notificationTitle) })
        val first = row(0)
        assertEquals("Text 4", first.text(R.id.notificationMessage))
        assertNotNull(first.findViewById<ImageView>(R.id.notificationIcon).drawable)
        // Of the four actions, Open fills the primary button and Mark the third; the secondary
        // button stays hidden and Later is not shown.
        assertEquals(listOf("Open", null, "Mark"), listOf(R.id.primaryButton, R.id.secondaryButton, R.id.thirdButton)
            .map { id -> first.text(id).takeIf { first.shown(id) } })
        // Only the row that has actions gets a fold button.
        assertTrue(first.shown(R.id.foldUnfoldButton) && !row(1).shown(R.id.foldUnfoldButton))
        val fold = first.findViewById<View>(R.id.foldUnfoldButton)
        // The buttons start folded, and each click on the fold button toggles them.
        assertTrue(!first.shown(R.id.notificationButtons))
        fold.performClick()
        assertTrue(first.shown(R.id.notificationButtons))
        fold.performClick()
        assertTrue(!first.shown(R.id.notificationButtons))

        val tap = SystemClock.uptimeMillis()
        // A down and an up at the same point with no move is a tap. It sends the content intent,
        // and auto-cancel then takes the row off the list.
        touch(first, MotionEvent.ACTION_DOWN, 10f, 10f, tap)
        touch(first, MotionEvent.ACTION_UP, 10f, 10f, tap)
        assertTrue(sent("opened"))
        Device.until { !Ui.listed(clicked) }

        // New has just been removed, so row 0 is now Minutes, and the swipe runs along its
        // vertical centre.
        val y = row(0).let { it.top + it.height / 2f }
        val swipe = SystemClock.uptimeMillis()
        touch(Ui.list, MotionEvent.ACTION_DOWN, 100f, y, swipe)
        // Twelve moves, from x=150 to x=700 in steps of 50, with ten frames before each, so the
        // drag plays out over time.
        for (x in 150..700 step 50) { Ui.frames(10); touch(Ui.list, MotionEvent.ACTION_MOVE, x.toFloat(), y, swipe) }
        touch(Ui.list, MotionEvent.ACTION_UP, 700f, y, swipe)
        // A thousand frames let the dismiss animation finish before the list is checked.
        Ui.frames(1000)
        Device.until { !Ui.listed(swiped) }
        assertTrue(sent("deleted"))
    }

    @Test
    fun clearAllAndBadgesFollowTheListAndTipsAndScreenRecordShowWhenEnabledAndResolvable() {
        val tips = ComponentName("com.norletor.tips", "de.bernd.shandschuh.sparserss.SplitViewActivity")
        val record = ComponentName("com.android.systemui", "com.android.systemui.screenrecord.ScreenRecordDialog")
        // Sets both smart_beta_feature_ settings to the same value.
        fun features(on: Int) = listOf("tips_app", "screen_record").forEach { Settings.Global.putInt(app.contentResolver, "smart_beta_feature_$it", on) }
        fun buttons() = listOf(R.id.tips, R.id.screen_record).map { Ui.find<View>(it).visibility == View.VISIBLE }
        fun restart() { NotificationUIService.restartService(app); Ui.deliverStarts() }
        fun barBadge() = Ui.bar.remoteViews!!.apply(app, FrameLayout(app)).findViewById<View>(R.id.notification_border).visibility == View.VISIBLE
        fun successBadge() = Ui.find<View>(R.id.success_badge).visibility == View.VISIBLE

        features(1)
        Ui.start()
        // The features are on, but neither activity resolves yet, so both buttons stay hidden.
        assertEquals(listOf(false, false), buttons())

        Ui.post(1, "Lesson saved")
        // While the list holds a notification, the bar shows its badge and the success badge is
        // hidden.
        assertTrue(barBadge() && !successBadge())
        Ui.find<View>(R.id.clear).performClick()
        Device.until { Ui.list.adapter!!.itemCount == 0 }
        // Once the list is empty, the two badges swap.
        assertTrue(!barBadge() && successBadge())

        listOf(tips, record).forEach { shadowOf(app.packageManager).addActivityIfNotPresent(it) }
        // The new activities are only reflected after the service restarts and its start is
        // delivered.
        restart()
        assertEquals(listOf(true, true), buttons())
        Ui.find<View>(R.id.tips).performClick()
        assertEquals(tips, shadowOf(app).nextStartedActivity.component)

        features(0)
        // With the features off, both buttons hide again even though the activities still resolve.
        restart()
        assertEquals(listOf(false, false), buttons())
    }
}
