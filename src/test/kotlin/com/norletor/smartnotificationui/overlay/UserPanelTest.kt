/*
 * Checks the user panel in the notification drawer. It covers the default user's sign-in and its
 * errors, NFC setup, the region line, and warnings delivered through service starts. It also
 * checks that another user's name and avatar come from the user service and then from the saved
 * cache after a restart. Sign-in and sign-out go through SilentAction requests, which the test
 * answers by hand. Connectivity comes from a shadowed ConnectivityManager that online() rewrites.
 */
package com.norletor.smartnotificationui.overlay

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.provider.Settings
import android.text.Spanned
import android.text.style.StyleSpan
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.norletor.silentclient.SilentAction
import com.norletor.smartnotificationui.Device
import com.norletor.smartnotificationui.R
import com.norletor.smartnotificationui.services.NotificationUIService
import com.norletor.userserviceclient.UserServiceConnection
import io.reactivex.plugins.RxJavaPlugins
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowProcess
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class UserPanelTest {
    private val app get() = Device.app

    @Before
    fun setUp() {
        Ui.prepare()
        // The region code stored here is shown in the panel as the region text, with "Canada" in
        // bold.
        Settings.Global.putString(app.contentResolver, "smart_region", "CA")
        // Registers an activity that answers the NFC OPEN action in the default category, so an
        // implicit intent for that action can resolve.
        val nfc = ComponentName("com.norletor.nfc", "com.norletor.nfc.MainActivity")
        shadowOf(app.packageManager).addActivityIfNotPresent(nfc)
        shadowOf(app.packageManager).addIntentFilterForActivity(nfc,
            IntentFilter("com.norletor.nfc.action.OPEN").apply { addCategory(Intent.CATEGORY_DEFAULT) })
    }

    /**
     * Replaces the capabilities of the active network. Without NET_CAPABILITY_INTERNET the app
     * sees no internet.
     */
    private fun online(connected: Boolean) {
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val capabilities = ShadowNetworkCapabilities.newInstance()
        if (connected) shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, capabilities)
    }

    private fun open() = Ui.drawer.visibility == View.VISIBLE
    /**
     * isShown also needs every ancestor to be visible, so a closed drawer makes this false even if
     * the view itself is VISIBLE.
     */
    private fun visible(id: Int) = Ui.find<View>(id).isShown
    private fun text(id: Int) = Ui.find<TextView>(id).text.toString()
    private fun click(id: Int) { Ui.find<View>(id).performClick(); Ui.frames() }
    /**
     * Takes the next started activity off the shadow's queue. If nothing was started,
     * getStringExtra throws on null.
     */
    private fun openedScreen() = shadowOf(app).nextStartedActivity.getStringExtra("screen")

    private fun assertRegionInBold(expected: String) {
        val region = Ui.find<TextView>(R.id.regionText).text as Spanned
        assertEquals(expected, region.toString())
        // single fails the test if there is no bold span or more than one.
        val bold = region.getSpans(0, region.length, StyleSpan::class.java).single { it.style == Typeface.BOLD }
        assertEquals("Canada", region.substring(region.getSpanStart(bold), region.getSpanEnd(bold)))
    }

    @Test
    fun defaultUserSignsInSeesErrorsAndSetsUpNfc() {
        online(false)
        Ui.start()
        assertTrue(visible(R.id.signIn) && visible(R.id.setupNfc))
        assertRegionInBold("Region: Canada")

        click(R.id.signIn)
        assertTrue(open() && visible(R.id.errorText))
        // Offline, sign-in fails before any request is sent. The description is the code, then a
        // newline, then an empty trace id.
        assertEquals("No internet connection" to "NO_INTERNET\n", text(R.id.errorText) to text(R.id.errorDescription))
        click(R.id.gotIt)
        assertTrue(!visible(R.id.errorText))

        online(true)
        click(R.id.signIn)
        // Online, the drawer closes and exactly one SIGN_IN request goes out. Answering it with an
        // error reopens the drawer with the message, and the code and trace id on two lines.
        assertTrue(!open())
        assertEquals(SilentAction.Kind.SIGN_IN, SilentAction.getRequests().single().kind)
        SilentAction.answerWithError("E7", "Sign-in refused", "trace-1")
        assertTrue(open() && visible(R.id.errorText))
        assertEquals("Sign-in refused" to "E7\ntrace-1", text(R.id.errorText) to text(R.id.errorDescription))

        click(R.id.setupNfc)
        assertEquals("NFC_SETUP", openedScreen())
        // After the NFC screen is launched, the drawer stays open until 1000 ms of clock have
        // passed.
        Ui.frames(1000)
        assertTrue(!open())

        // A start that carries only error_message shows a warning, not the error panel.
        app.startService(Intent(app, NotificationUIService::class.java).putExtra("error_message", "Slow network"))
        Ui.deliverStarts()
        assertTrue(visible(R.id.warningText))
        click(R.id.dismissButton)
        assertTrue(!visible(R.id.warningText))
    }

    @Test
    fun otherUserSeesNameAndRoundAvatarFromUserServiceAndAgainFromCache() {
        // Android gives each user a block of 100000 uids, so this uid puts the process in user 10.
        // That makes it a user other than the default one.
        ShadowProcess.setUid(10 * 100_000 + 123)
        online(true)
        Ui.start()
        assertRegionInBold("Signed in. Region: Canada")
        // The pushed avatar is solid red. A round crop keeps red at the centre and leaves the
        // corner pixel transparent, which assertUserShown checks.
        val avatar = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        UserServiceConnection.pushUser(app, "Ada Lovelace", avatar)
        assertUserShown()
        // Inflates the bar button's RemoteViews into a throwaway FrameLayout to read the avatar
        // that the bar itself shows.
        val barAvatar = Ui.bar.remoteViews!!.apply(app, FrameLayout(app)).findViewById<ImageView>(R.id.user_avatar_img)
        assertEquals(Color.RED, (barAvatar.drawable as BitmapDrawable).bitmap.let { it.getPixel(it.width / 2, it.height / 2) })

        click(R.id.signOut)
        assertTrue(!open())
        assertEquals(SilentAction.Kind.SIGN_OUT, SilentAction.getRequests().single().kind)
        // Sign-out closed the drawer, so a show start reopens it before the edit-account button is
        // clicked.
        NotificationUIService.startService(app, true)
        Ui.deliverStarts()
        click(R.id.editAccount)
        assertEquals("PROFILE", openedScreen())

        // The user's name is saved to preferences and both avatar sizes are written to files.
        // After the service is destroyed and the connection reset, the next start shows the user
        // from this cache.
        assertEquals("Ada Lovelace", app.getSharedPreferences("user_info", Context.MODE_PRIVATE).getString("user_name", null))
        assertTrue(File(app.dataDir, "big_avatar.png").exists() && File(app.dataDir, "small_avatar.png").exists())
        Ui.service.destroy()
        UserServiceConnection.reset()
        Ui.start()
        assertUserShown()

        // Collects errors that RxJava could not deliver. An error pushed into the user subject
        // must be handled by the service's subscription and must not reach this handler. reset
        // restores the default handler.
        val unhandled = mutableListOf<Throwable>()
        RxJavaPlugins.setErrorHandler { unhandled += it }
        UserServiceConnection.getInstance().userInfoSubject.onError(IllegalStateException("user service gone"))
        Device.settle()
        RxJavaPlugins.reset()
        assertEquals(emptyList<Throwable>(), unhandled)
    }

    private fun assertUserShown() {
        Device.until { text(R.id.userNameView) == "Ada Lovelace" }
        val picture = (Ui.find<ImageView>(R.id.avatarView).drawable as BitmapDrawable).bitmap
        assertEquals(Color.RED, picture.getPixel(picture.width / 2, picture.height / 2))
        assertEquals(Color.TRANSPARENT, picture.getPixel(0, 0))
    }
}
