/*
 * Checks the toast window that floats beside the command bar. Notifications are posted through
 * Ui.post, and the notifications button on the bar opens and closes the drawer. The bar's active
 * package and visibility decide which toasts appear and where the window sits. Ui.frames moves the
 * main looper's clock so that layout, animations and timed removals run. Each toast's title is
 * read back from the ToastListAdapter.
 */
package com.norletor.smartnotificationui.overlay

import android.app.Notification
import android.app.NotificationManager.IMPORTANCE_DEFAULT
import android.view.View
import android.view.WindowManager
import com.norletor.commoncommandbar.CommonCommandBarManager
import com.norletor.commoncommandbar.ipc.StateChangeEvent
import com.norletor.smartnotificationui.Device
import com.norletor.smartnotificationui.R
import com.norletor.smartnotificationui.overlay.toast.ToastListAdapter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ToastDrawerTest {

    @Before
    fun setUp() = Ui.prepare()

    /**
     * Looks at the most recent window that holds the toast list, so it checks the window now
     * showing.
     */
    private fun shown() = Ui.toastWindow.visibility == View.VISIBLE
    private fun titles(): List<String> {
        val adapter = Ui.toasts.adapter as ToastListAdapter
        // Gives one title per adapter item, in adapter order; the !! fails the test if a toast has
        // no title.
        return (0 until adapter.itemCount).map { adapter.getItem(it).notification.extras.getString(Notification.EXTRA_TITLE)!! }
    }
    /**
     * Runs 100 ms of frames after the press so the drawer's new state and the toast window's
     * reaction both take effect before the next assertion.
     */
    private fun toggleDrawer() { CommonCommandBarManager.pressButton("button_notifications"); Ui.frames() }

    @Test
    fun showsThreeToastsAndMoreRowOnlyWhileDrawerIsClosedAndEachGoesAfterFiveSeconds() {
        Ui.start(show = true)
        (1..4).forEach { Ui.post(it, "Toast $it") }
        // The drawer was opened by start, so the toasts stay hidden until the toggle closes the
        // drawer.
        assertTrue(!shown())

        toggleDrawer()
        assertTrue(shown())
        // Forces an 800x2000 layout so the RecyclerView creates its child rows. Four posts give
        // three toast rows plus the "more" row at index 3.
        Ui.layout(Ui.toasts)
        assertEquals(4, Ui.toasts.childCount)
        val more = Ui.toasts.getChildAt(3)
        assertEquals(R.id.moreToastsBackground, more.id)
        more.performClick()
        Device.until { Ui.toasts.adapter!!.itemCount == 0 }
        assertTrue(!shown())

        // Device.until moves the looper clock forward, so the wall-clock gap it measures shows
        // that the toast stayed for at least 5000 ms.
        val postedAt = System.currentTimeMillis()
        Ui.post(5, "Lesson saved")
        assertTrue(shown())
        Device.until { Ui.toasts.adapter!!.itemCount == 0 }
        assertTrue(System.currentTimeMillis() - postedAt >= 5000)
        assertTrue(!shown())
    }

    @Test
    fun toastsFollowActivePackageAndBarStateAndSlideWithTheBar() {
        Ui.start(show = true)
        Ui.post(1, "Info", importance = IMPORTANCE_DEFAULT)
        Ui.post(2, "Urgent")
        toggleDrawer()
        // With the default package active, only the high-importance toast is listed. After the
        // switch to the home screen, the IMPORTANCE_DEFAULT one joins it, placed after the urgent
        // one.
        assertEquals(listOf("Urgent"), titles())

        CommonCommandBarManager.changeActivePackage("com.norletor.homescreen")
        Ui.frames()
        assertEquals(listOf("Urgent", "Info"), titles())

        fun x() = (Ui.toastWindow.layoutParams as WindowManager.LayoutParams).x
        assertEquals(16, x())
        CommonCommandBarManager.changeActivePackage("com.norletor.videoinput")
        CommonCommandBarManager.changeState(StateChangeEvent(visible = false))
        Ui.frames(500)
        // Hiding the bar slides the window from x 16 to x -400 within 500 ms of frames and empties
        // the list. Showing the bar again reverses both.
        assertEquals(-400, x())
        assertEquals(emptyList<String>(), titles())
        assertTrue(!shown())

        CommonCommandBarManager.changeState(StateChangeEvent(visible = true))
        Ui.frames(500)
        assertEquals(16, x())
        assertEquals(listOf("Urgent", "Info"), titles())
    }
}
