/*
 * Checks how NotificationUIService reacts to its start intents. The "show" extra opens or hides
 * the drawer. Error extras bring up an error or a warning. A wallpaper change rebuilds the window
 * and replays the notifications. A board change resizes the drawer, and the home key hides it.
 * Starts are queued on the shadow application and handed over by Ui.deliverStarts, so every
 * assertion after a start first delivers the pending intents.
 */
package com.norletor.smartnotificationui.services

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.os.SMARTInputFilterService
import android.provider.Settings
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import com.norletor.smartnotificationui.Device
import com.norletor.smartnotificationui.R
import com.norletor.smartnotificationui.overlay.Ui
import com.norletor.wallpapers.api.WallpaperApi
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class NotificationUIServiceTest {
    private val app get() = Device.app

    @Before
    fun setUp() = Ui.prepare()

    private fun startWith(vararg extras: Pair<String, String>) {
        // Each extra is put as a string, then the queued start goes to the running service.
        app.startService(Intent(app, NotificationUIService::class.java).apply { extras.forEach { putExtra(it.first, it.second) } })
        Ui.deliverStarts()
    }

    private fun text(id: Int) = Ui.find<TextView>(id).text.toString()
    /**
     * Compares only the view's own visibility. The isShown check used below also takes its parents
     * into account.
     */
    private fun visible(id: Int) = Ui.find<View>(id).visibility == View.VISIBLE

    @Test
    fun startShowsOrHidesDrawerGrantsAccessAndShowsErrorOrWarning() {
        // A listener already enabled here must be kept. Starting the service appends this app's
        // listener component after a ":" separator.
        Settings.Secure.putString(app.contentResolver, "enabled_notification_listeners", "com.example.reader/.Listener")
        Ui.start(show = true)
        assertTrue(Ui.drawer.visibility == View.VISIBLE)
        assertEquals("com.example.reader/.Listener:${app.packageName}/${NotificationListener::class.java.name}",
            Settings.Secure.getString(app.contentResolver, "enabled_notification_listeners"))

        NotificationUIService.startService(app, false)
        Ui.deliverStarts()
        assertEquals(View.GONE, Ui.drawer.visibility)

        // With a code and a trace id, the description is the code and the trace id on separate
        // lines.
        startWith("error_message" to "Sign-in failed", "error_code" to "E42", "error_trace_id" to "trace-7")
        assertTrue(Ui.drawer.visibility == View.VISIBLE && visible(R.id.errorText))
        assertEquals("Sign-in failed" to "E42\ntrace-7", text(R.id.errorText) to text(R.id.errorDescription))

        startWith("error_message" to "Slow network")
        assertTrue(visible(R.id.warningText) && !Ui.find<View>(R.id.errorText).isShown)
        assertEquals("Slow network", text(R.id.warningText))
    }

    @Test
    fun wallpaperBecomesBackgroundRestartReplaysAndFollowsBoardAndHomeKeyHidesUntilStopped() {
        // The wallpaper is set before the start, so the first drawer samples red at the centre of
        // its background image.
        WallpaperApi.setWallpaper(app, null, solid(Color.RED))
        Ui.start(show = false)
        assertEquals(Color.RED, backgroundColor())
        val kept = Ui.post(1, "Kept")

        val oldDrawer = Ui.drawer
        // The new wallpaper leads to a restart delivered as a start. The old drawer window is
        // removed, two windows remain, and the notification posted earlier is listed again.
        WallpaperApi.setWallpaper(app, null, solid(Color.BLUE))
        Ui.deliverStarts()
        assertTrue(oldDrawer !in Device.windows() && Device.windows().size == 2)
        Device.until { Ui.listed(kept) }
        assertEquals(Color.BLUE, backgroundColor())
        // After the board product id changes, the drawer's height becomes screen_height minus
        // channel_picker_height.
        Settings.Global.putInt(app.contentResolver, "SMART_SYSINFO_BOARD_PRODUCT_ID", 146)
        Ui.frames()
        val gen5Height = listOf(R.dimen.screen_height, R.dimen.channel_picker_height).map { app.resources.getDimension(it).toInt() }
        assertEquals(gen5Height[0] - gen5Height[1], (Ui.drawer.layoutParams as WindowManager.LayoutParams).height)

        NotificationUIService.startService(app, true)
        Ui.deliverStarts()
        // The home key acts through a service start, so deliverStarts must run before the drawer
        // reads GONE.
        SMARTInputFilterService.getInstance().pressHomeKey()
        Ui.deliverStarts()
        assertEquals(View.GONE, Ui.drawer.visibility)

        // Once the service is destroyed, the home key queues no start.
        Ui.service.destroy()
        SMARTInputFilterService.getInstance().pressHomeKey()
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun withIqOffOrSetupNotCompletedServiceStopsAndDoesNothing() {
        // With IQ mode 0, startService queues nothing at all.
        Settings.Global.putInt(app.contentResolver, "smart_iq_mode", 0)
        NotificationUIService.startService(app, true)
        assertNull(shadowOf(app).nextStartedService)

        Settings.Global.putInt(app.contentResolver, "smart_iq_mode", 1)
        // With IQ mode on but setup not complete, a built service stops itself and shows no
        // window.
        Settings.Secure.putInt(app.contentResolver, "user_setup_complete", 0)
        val intent = Intent(app, NotificationUIService::class.java).putExtra("show", true)
        val service = Robolectric.buildService(NotificationUIService::class.java, intent).create().startCommand(0, 1)
        Ui.frames()
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        assertTrue(Device.windows().none { it.isShown })
    }

    /**
     * Solid colour makes the centre pixel equal the wallpaper colour, whatever scaling the
     * background applies.
     */
    private fun solid(color: Int) = Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }

    private fun backgroundColor(): Int {
        val bitmap = (Ui.find<ImageView>(R.id.drawableBg).drawable as BitmapDrawable).bitmap
        return bitmap.getPixel(bitmap.width / 2, bitmap.height / 2)
    }
}
