/*
 * Tests the command bar's notifications button, driven through CommonCommandBarManager and the Ui
 * helper. The button toggles both the drawer and its own state, and BUTTON_ID_NONE closes the
 * drawer. Switching to the smartink package or receiving a freeze-frame broadcast hides the bar
 * and the drawer.
 */
package com.norletor.smartnotificationui.overlay

import android.content.Intent
import android.view.View
import android.widget.FrameLayout
import com.norletor.commoncommandbar.CommonCommandBarManager
import com.norletor.commoncommandbar.buttons.enums.ButtonState
import com.norletor.smartnotificationui.Device
import com.norletor.smartnotificationui.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CommandBarButtonTest {

    @Before
    fun setUp() = Ui.prepare()

    private fun open() = Ui.drawer.visibility == View.VISIBLE
    /**
     * Ui.frames() runs after every press, so the assertions see the drawer once frames have run.
     */
    private fun press(id: String) { CommonCommandBarManager.pressButton(id); Ui.frames() }

    @Test
    fun buttonTogglesDrawerAndHidesForSmartInkAndFreezeFrame() {
        Ui.start(show = false)
        // Applying the bar's RemoteViews to a throwaway FrameLayout shows that the bar's layout
        // contains the avatar view.
        assertNotNull(Ui.bar.remoteViews!!.apply(Device.app, FrameLayout(Device.app)).findViewById(R.id.user_avatar_img))

        press("button_notifications")
        assertTrue(open())
        assertEquals(ButtonState.BUTTON_STATE_TOGGLED, Ui.bar.state)
        press("button_notifications")
        assertTrue(!open())
        assertEquals(ButtonState.BUTTON_STATE_NORMAL, Ui.bar.state)
        press("button_notifications")
        // Pressing BUTTON_ID_NONE while the drawer is open closes it.
        press(CommonCommandBarManager.BUTTON_ID_NONE)
        assertTrue(!open())

        press("button_notifications")
        CommonCommandBarManager.changeActivePackage("com.norletor.smartink")
        assertTrue(!Ui.bar.visible && !open())
        // Switching back to the whiteboard package makes the bar visible again.
        CommonCommandBarManager.changeActivePackage("com.norletor.whiteboard")
        assertTrue(Ui.bar.visible)

        press("button_notifications")
        // The freeze-frame broadcast with isFrameFreeze true hides the bar and the open drawer
        // once frames have run.
        Device.app.sendBroadcast(Intent("com.norletor.videoinput.InputFreezeFrameReceiver").putExtra("isFrameFreeze", true))
        Ui.frames()
        assertTrue(!Ui.bar.visible && !open())
    }
}
