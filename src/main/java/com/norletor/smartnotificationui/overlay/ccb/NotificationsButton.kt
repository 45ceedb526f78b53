/*
 * Connects the common command bar to the notification drawer: init adds one button and registers
 * persistent listeners and a frame-freeze receiver, and button clicks toggle the drawer. Package
 * changes and frame-freeze broadcasts feed one visibility rule, while state and package events are
 * also passed on to registered CCBListeners. Avatar and badge changes edit one shared RemoteViews
 * and push it back whole. destroy undoes what init registered.
 */
package com.norletor.smartnotificationui.overlay.ccb

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.view.View
import android.widget.RemoteViews
import com.norletor.commoncommandbar.CommonCommandBarManager
import com.norletor.commoncommandbar.ICommonCommandBar
import com.norletor.commoncommandbar.ICommonCommandBarListener
import com.norletor.commoncommandbar.ICommonCommandBarPackageListener
import com.norletor.commoncommandbar.ICommonCommandBarStateChangeListener
import com.norletor.commoncommandbar.buttons.ButtonInfo
import com.norletor.commoncommandbar.buttons.enums.ButtonState
import com.norletor.smartnotificationui.R
import com.norletor.smartnotificationui.overlay.drawer.NotificationDrawer
import com.norletor.smartnotificationui.overlay.personalization.UserDataListener
import com.norletor.smartnotificationui.overlay.personalization.model.UserData

/**
 * Manages displaying a button on the common command bar (CCB).
 *
 * Functionality includes:
 *     Showing the logged in user's avatar.
 *     Setting the button state for the drawer's open/close state.
 *     Hiding the button for some active packages and on frame freeze.
 */
class NotificationsButton(private val drawer: NotificationDrawer) : UserDataListener {

    private val commonCommandBar: ICommonCommandBar = CommonCommandBarManager(drawer.context)
    /**
     * Kept for the object's lifetime so avatar and badge edits build on each other; every push
     * sends the whole view, so a badge change keeps the last avatar.
     */
    private val buttonRemoteViews = RemoteViews(drawer.context.packageName, R.layout.ccb_button_view)
    private val ccbListenersSet: MutableSet<CCBListener> = mutableSetOf()

    /**
     * Last visibility applied; updateButtonVisibility only calls the bar when the newly computed
     * value differs from this.
     */
    private var buttonVisibility: Boolean = true
    private var activePackage: String = ""

    private val commonCommandBarStateListener = ICommonCommandBarStateChangeListener { state ->
        ccbListenersSet.forEach {
            it.onCommonCommandBarStateChange(state)
        }
    }

    /**
     * The package is stored and visibility settled, possibly hiding the drawer, before listeners
     * hear of the change.
     */
    private val commonCommandBarPackageListener = ICommonCommandBarPackageListener { packageName ->
        activePackage = packageName
        updateButtonVisibility()
        ccbListenersSet.forEach {
            it.onActivePackageChanged(packageName)
        }
    }

    /**
     * A click on this button toggles the drawer, an event carrying BUTTON_ID_NONE closes it, and
     * events for other buttons are ignored.
     */
    private val commonCommandBarListener = ICommonCommandBarListener { event ->
        if (event.buttonId == BUTTON_ID) {
            if (drawer.isVisible)
                drawer.hide()
            else
                drawer.show()
        } else if (event.buttonId == BUTTON_ID_NONE) {
            drawer.hide()
        }
    }

    private var isFrameFreeze: Boolean = false

    /**
     * Switch off notification button's visibility on [HIDE_NOTIFICATION_BUTTON_PACKAGES] package
     * and freeze frame
     */
    private val freezeFrameReceiver = object : BroadcastReceiver() {
        private val IS_FRAME_FREEZE_EXTRA = "isFrameFreeze"

        override fun onReceive(context: Context, intent: Intent) {
            // A broadcast without the extra reads as false and so ends the freeze.
            isFrameFreeze = intent.getBooleanExtra(IS_FRAME_FREEZE_EXTRA, false)
            updateButtonVisibility()
        }
    }

    init {
        commonCommandBar.addButton(
            ButtonInfo.ButtonInfoBuilder(BUTTON_ID)
                .withRemoteViews(buttonRemoteViews)
                .build()
        )
        commonCommandBar.setButtonState(BUTTON_ID, ButtonState.BUTTON_STATE_NORMAL)
        commonCommandBar.registerPersistent(drawer.context, commonCommandBarListener)
        commonCommandBar.registerPersistent(drawer.context, commonCommandBarPackageListener)
        commonCommandBar.registerPersistent(drawer.context, commonCommandBarStateListener)

        val filter = IntentFilter().apply { addAction(FRAME_FREEZE_ACTION) }
        drawer.context.registerReceiver(freezeFrameReceiver, filter)
    }

    private fun updateButtonVisibility() {
        // Visible only when neither condition holds; if a freeze ends while com.norletor.smartink
        // is active, the result stays false.
        val visibility = activePackage !in HIDE_NOTIFICATION_BUTTON_PACKAGES && !isFrameFreeze
        // An unchanged result makes no bar call, so repeated broadcasts with the same state do
        // nothing.
        if (visibility != buttonVisibility) {
            buttonVisibility = visibility

            // when the button gets hidden, the drawer is hidden too
            if (!buttonVisibility && drawer.isVisible) drawer.hide()

            commonCommandBar.setButtonVisibility(BUTTON_ID, buttonVisibility)
        }
    }

    /**
     * Registered CCBListeners are dropped and get no further events.
     */
    fun destroy() {
        drawer.context.unregisterReceiver(freezeFrameReceiver)
        ccbListenersSet.clear()
        commonCommandBar.unregisterPersistentListeners(drawer.context)
    }

    fun registerListener(listener: CCBListener) {
        ccbListenersSet.add(listener)
    }

    /**
     * Sets the small picture on the avatar image by calling setImageBitmap through its method
     * name, then resends the full RemoteViews.
     */
    override fun onUpdate(userData: UserData) {
        buttonRemoteViews.setBitmap(R.id.user_avatar_img, "setImageBitmap", userData.smallPicture)
        commonCommandBar.setButtonRemoteViews(BUTTON_ID, buttonRemoteViews)
    }

    /**
     * Callers report the drawer's open state here; the click listener toggles the drawer but never
     * changes the button state itself.
     */
    fun updateButtonState(toggled: Boolean) {
        commonCommandBar.setButtonState(
            BUTTON_ID,
            if (toggled) ButtonState.BUTTON_STATE_TOGGLED else ButtonState.BUTTON_STATE_NORMAL
        )
    }

    /**
     * The badge is the notification border view; like onUpdate, this edits the shared RemoteViews
     * and resends it whole.
     */
    fun showBadge(show: Boolean) {
        buttonRemoteViews.setViewVisibility(R.id.notification_border, if (show) View.VISIBLE else View.GONE)
        commonCommandBar.setButtonRemoteViews(BUTTON_ID, buttonRemoteViews)
    }

    /**
     * Combines the package and state callbacks so one registered object receives both kinds of
     * event.
     */
    interface CCBListener : ICommonCommandBarPackageListener, ICommonCommandBarStateChangeListener

    companion object {
        private const val BUTTON_ID = "button_notifications"
        private const val BUTTON_ID_NONE = "button_id_none"
        private val HIDE_NOTIFICATION_BUTTON_PACKAGES = listOf("com.norletor.smartink")
        private const val FRAME_FREEZE_ACTION = "com.norletor.videoinput.InputFreezeFrameReceiver"
    }
}
