/*
 * Builds the notification drawer overlay by wiring the notification panel, the command bar button
 * and the user panel into the drawer's container; the drawer starts hidden. Show and hide keep the
 * button state, the overlay monitor's window registration and a once-a-minute refresh of
 * notification times in step with each other. The window height can be shortened by the channel
 * picker height, driven by a process-wide ScalerSettings wrapper that reports board product id
 * changes. Wallpaper changes either set the background or restart the service. destroy releases
 * the child parts before the base class removes the window.
 */
package com.norletor.smartnotificationui.overlay.drawer

import android.content.Context
import android.net.Uri
import android.os.SMARTBuild
import android.text.format.DateUtils
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.norletor.commoncommandbar.ipc.StateChangeEvent
import com.norletor.commonframework.SMARTBoardSettings
import com.norletor.smartnotificationui.R
import com.norletor.smartnotificationui.notificationAllowance.logDebug
import com.norletor.smartnotificationui.notificationAllowance.logError
import com.norletor.smartnotificationui.overlay.ccb.NotificationsButton
import com.norletor.smartnotificationui.overlay.ccb.NotificationsButton.CCBListener
import com.norletor.smartnotificationui.overlay.notification.NotificationPanel
import com.norletor.smartnotificationui.overlay.overlaymonitor.OverlayMonitor
import com.norletor.smartnotificationui.overlay.personalization.UserPanel
import com.norletor.smartnotificationui.services.NotificationUIService
import com.norletor.smartnotificationui.utils.ConfigUtils
import com.norletor.smartnotificationui.utils.ImageUtils
import com.norletor.wallpapers.api.WallpaperApi
import com.norletor.wallpapers.api.Which
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

private const val TAG = "NotificationDrawer"

/**
 * These are the board product ids that ScalerSettings.isGen5 treats as Gen5.
 */
private const val ID_E65 = 146
private const val ID_GEN5_PHASE2 = 148
private const val ID_MXX = 80

class NotificationDrawer(
    context: Context
) : BaseDrawer(context, R.layout.notification_drawer), CCBListener {
    private val overlayMonitor = OverlayMonitor(context)

    private val wallpaperView: ImageView = rootView.findViewById(R.id.drawableBg)
    private val notificationPanel: NotificationPanel
    private val notificationsButton: NotificationsButton
    private var userPanel: UserPanel? = null
    private var timeUpdateJob: Job? = null

    /**
     * Stays null when the model check skips settings tracking or the board settings cannot be
     * created, so every use is null-safe.
     */
    private var scalerSettings: ScalerSettings? = null

    init {
        takeIntoAccountScalerSettingsIfNeeded(context)

        // ACTION_OUTSIDE arrives because the base window watches outside touches, so a touch
        // anywhere outside the drawer hides it. Returning false leaves the event unconsumed.
        rootView.setOnTouchListener { _, motionEvent ->
            if (motionEvent.action == MotionEvent.ACTION_OUTSIDE) {
                hide()
            }
            false
        }

        val drawerViewsContainer = rootView.findViewById<ViewGroup>(R.id.drawerViewsContainer)
        notificationPanel = NotificationPanel(this, notificationActionListener, drawerViewsContainer)
        notificationsButton = NotificationsButton(this)
        notificationsButton.registerListener(this)


        // Created after notificationsButton because the user panel is given that button.
        userPanel = UserPanel(this, notificationsButton, drawerViewsContainer)


        // Runs the full hide path, which also marks the button inactive. No visibility listener
        // can be subscribed yet, because the constructor has not returned.
        hide() //Not visible by default
    }

    private fun takeIntoAccountScalerSettingsIfNeeded(context: Context) {
        // When isScalerBoard() is true for the model, nothing is tracked and the height stays
        // MATCH_PARENT.
        if (SMARTBuild.MODEL.isScalerBoard()) return
        scalerSettings = ScalerSettings.getInstance(context, object : SMARTBoardSettings.OnSettingChangedListener() {
            override fun onSettingChanged(key: String, value: Any?) {
                if ("SMART_SYSINFO_BOARD_PRODUCT_ID" == key) {
                    checkIfGen5()
                }
            }
        })
        // Checked once now for the current product id, and again on each product id change after
        // subscribing.
        checkIfGen5()
        scalerSettings?.subscribe()
    }

    private fun checkIfGen5() {
        // The height becomes the screen height minus the channel picker height; for example, a
        // 2160 px screen with a 200 px picker gives 1960 px. Otherwise the full height from the
        // base class is kept.
        if (scalerSettings?.isGen5 == true) {
            val screenSize = ImageUtils.getScreenSize(context)
            wmParams.height =
                screenSize.y - context.resources.getDimension(R.dimen.channel_picker_height).toInt()
            updateViewLayoutParams()
        }
    }

    override fun show() {
        super.show()
        // The user panel's visibility follows the IQ setting, which is re-read on every show.
        userPanel?.let {
            if (ConfigUtils.isIqEnabled(context)) {
                userPanel?.show()
            } else {
                userPanel?.hide()
            }
        }
        notificationsButton.updateButtonState(true)

        // The window was added in the base constructor, so the token is normally present. If it is
        // missing, the overlay is not registered and only a debug line is logged.
        rootView.windowToken?.let {
            overlayMonitor.addOverlay(it)
        } ?: logDebug(TAG, "windowToken is NULL -> can't add overlay window")

        // Cancelling first keeps repeated show calls from running two refresh loops. The loop runs
        // on the main scope, refreshes immediately and then once a minute until hide or destroy
        // cancels it.
        timeUpdateJob?.cancel()
        timeUpdateJob = MainScope().launch {
            while (isActive) {
                notificationPanel.updateNotificationReceivingTime()
                delay(DateUtils.MINUTE_IN_MILLIS)
            }
        }
    }

    fun showBadge(enable: Boolean) {
        notificationsButton.showBadge(enable)
    }

    fun registerCCBListener(listener: CCBListener) {
        notificationsButton.registerListener(listener)
    }

    /**
     * The drawer is hidden whenever the command bar reports itself not visible; a visible event
     * leaves the drawer as it is.
     */
    override fun onCommonCommandBarStateChange(stateChangeEvent: StateChangeEvent) {
        if (!stateChangeEvent.visible) {
            hide()
        }
    }

    // Overlay window type of the drawer
    override val windowType: Int
        get() = 2108

    override fun onActivePackageChanged(packageName: String?) {
        //stub
    }

    fun setDrawerBackground(wallpaperUri: Uri) {
        wallpaperView.setImageDrawable(ImageUtils.processWallpaper(context, wallpaperUri))
    }

    fun showErrorView(code: String, message: String, traceId: String) {
        userPanel?.showErrorView(code, message, traceId)
    }

    fun showWarningView(message: String) {
        userPanel?.showWarningView(message)
    }

    /**
     * Mirrors show: the button is marked inactive, the refresh loop stops and the window is
     * unregistered from the overlay monitor.
     */
    override fun hide() {
        super.hide()
        notificationsButton.updateButtonState(false)

        timeUpdateJob?.cancel()

        rootView.windowToken?.let {
            overlayMonitor.removeOverlay(it)
        } ?: logDebug(TAG, "windowToken is NULL -> can't remove overlay window")
    }

    /**
     * Child parts are released before super.destroy removes the window. The ScalerSettings
     * instance is unsubscribed but stays cached for the process.
     */
    override fun destroy() {
        timeUpdateJob?.cancel()
        scalerSettings?.unSubscribe()
        userPanel?.destroy()
        userPanel = null

        notificationsButton.destroy()
        overlayMonitor.destroy()

        super.destroy()
    }

    /**
     * Called when wallpaper changed
     *
     * @param blurredWallpaper wallpaper changed to receive appropriate drawable to set background of
     * notification drawer
     */
    fun onWallpaperChanged(blurredWallpaper: Uri?) {
        Log.d(TAG, "onWallpaperChanged")
        // A non-null wallpaper is applied only while the drawer is not GONE; while it is hidden,
        // the service is restarted instead and the background is left unchanged. A null wallpaper
        // falls back to the default blurred one.
        if (blurredWallpaper != null) {
            if (rootView.visibility == View.GONE) {
                //Restart the service
                NotificationUIService.restartService(context)
            } else {
                setDrawerBackground(blurredWallpaper)
            }
        } else {
            val defaultWallpaper = WallpaperApi.getApi(context).getDefaultWallpaper(Which.BLURRED)
            setDrawerBackground(defaultWallpaper)
        }
        rootView.invalidate()
    }

    /**
     * Wraps SMARTBoardSettings to track the board product id
     */
    private class ScalerSettings private constructor(
        private val mSettings: SMARTBoardSettings,
        private var settingsChangedListener: SMARTBoardSettings.OnSettingChangedListener
    ) : SMARTBoardSettings.OnSettingChangedListener() {

        /**
         * True when the board product id equals any of the three ids declared at the top of the
         * file.
         */
        val isGen5: Boolean
            get() {
                val boardPid = mSettings.boardPid
                return boardPid == ID_E65 ||
                        boardPid == ID_GEN5_PHASE2 ||
                        boardPid == ID_MXX
            }

        /**
         * The wrapper itself is registered, not the caller's listener, so the listener can be
         * swapped without resubscribing.
         */
        fun subscribe() {
            mSettings.subscribe(this)
        }

        fun unSubscribe() {
            mSettings.unsubscribe(this)
        }

        /**
         * Forwards to the listener of the latest getInstance call.
         */
        override fun onSettingChanged(key: String, value: Any?) {
            settingsChangedListener.onSettingChanged(key, value)
        }


        companion object {
            @Volatile
            private var instance: ScalerSettings? = null

            fun getInstance(
                context: Context,
                settingsChangedListener: SMARTBoardSettings.OnSettingChangedListener
            ): ScalerSettings? {
                // This is a process-wide single instance; each caller's listener replaces the one
                // before, so a recreated drawer hears the changes. If creation returns null,
                // nothing is cached and the next call tries again.
                instance?.settingsChangedListener = settingsChangedListener
                // Uses double-checked locking on the companion object with the @Volatile field.
                // The inner return leaves getInstance directly with the cached or newly created
                // instance.
                return instance ?: synchronized(this) {
                    return instance ?: createScalerSettings(context, settingsChangedListener).also {
                        instance = it
                    }
                }
            }

            private fun createScalerSettings(
                context: Context,
                settingsChangedListener: SMARTBoardSettings.OnSettingChangedListener
            ): ScalerSettings? {
                val settings = SMARTBoardSettings.create(context)
                // When SMARTBoardSettings.create yields null, this logs an error and returns null,
                // which leaves scalerSettings null in the drawer.
                return if (settings == null) {
                    logError(TAG, "Can't create ScalerSettings. SMARTBoardSettings is null")
                    null
                } else {
                    ScalerSettings(settings, settingsChangedListener)
                }

            }
        }
    }
}
