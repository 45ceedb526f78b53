/*
 * Shows pending notification toasts in their own overlay window, sitting beside the common command
 * bar (CCB) and sliding sideways as that bar appears or hides. The notification storage pushes two
 * lists, immediate and opportunistic, and updateList picks one by the active package and the bar's
 * state, then hands it to the adapter on the main thread. That hand-off happens at once when the
 * bar is visible and after an animation delay when it is not. updateVisibility then shows the
 * window only if the notification drawer is closed, the list has items and the bar is available.
 */
package com.norletor.smartnotificationui.overlay.drawer

import android.content.Context
import android.service.notification.StatusBarNotification
import android.util.Log
import android.view.WindowManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.norletor.commoncommandbar.ipc.StateChangeEvent
import com.norletor.smartnotificationui.App
import com.norletor.smartnotificationui.NotificationStorage
import com.norletor.smartnotificationui.R
import com.norletor.smartnotificationui.overlay.animation.ToastAnimation
import com.norletor.smartnotificationui.overlay.ccb.NotificationsButton
import com.norletor.smartnotificationui.overlay.toast.ToastListAdapter
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class ToastDrawer(
    context: Context
) : BaseDrawer(context, R.layout.toast_drawer),
    BaseDrawer.VisibilityListener,
    NotificationsButton.CCBListener {

    private val toastsAdapter: ToastListAdapter
    private val recyclerView: RecyclerView

    /**
     * Both offsets go to ToastAnimation, whose animator values become the window's x position.
     */
    private val drawerX: Int =
        context.resources.getDimensionPixelOffset(R.dimen.drawer_x)
    private val drawerPaddingX =
        context.resources.getDimensionPixelOffset(R.dimen.drawer_padding_x)
    private val toastAnimation = ToastAnimation(drawerX, drawerPaddingX)

    /**
     * Set through onDrawerVisibilityChange; while true the toast window stays hidden so it does
     * not overlap the open drawer.
     */
    private var notificationsListVisible = false
    /**
     * The one pending list update; updateList cancels it before starting another, so only the
     * newest list reaches the adapter.
     */
    private var updateJob: Job? = null
    /**
     * Computed in updateList as soon as a list is chosen, even when the adapter update is delayed.
     */
    private var toastsListEmpty = true

    /**
     * Both start as true, so the opportunistic list can be chosen before the first command bar
     * event arrives.
     */
    private var ccbAvailable = true
    private var ccbVisible = true
    private var currentPackage = ""

    /**
     * Latest lists from the notification storage; getCurrentToastList chooses which one is shown.
     */
    private var immediateToasts: List<StatusBarNotification> = emptyList()

    private var opportunisticToasts: List<StatusBarNotification> = emptyList()

    init {
        toastsAdapter = ToastListAdapter(notificationActionListener)

        wmParams.apply {
            // WRAP_CONTENT lets the window grow and shrink with the number of toasts, which is
            // also why the list is not marked fixed-size below.
            height = WindowManager.LayoutParams.WRAP_CONTENT
            y = context.resources.getDimensionPixelOffset(R.dimen.toasts_window_y)
        }
        updateViewLayoutParams()

        recyclerView = rootView.findViewById<RecyclerView>(R.id.toastList).also { list ->
            list.setHasFixedSize(false)
            list.layoutManager = object : LinearLayoutManager(context) {
                override fun canScrollVertically(): Boolean {
                    return false // Disable scrolling
                }
            }
            list.adapter = toastsAdapter
        }

        // The storage holds this one listener; destroy sets it back to null so the storage stops
        // calling into a destroyed drawer.
        App.getNotificationStorage(context)
            .toastsChangedListener = object : NotificationStorage.ToastsChangeListener {
                override fun notificationListUpdated(
                    immediateNotifications: List<StatusBarNotification>,
                    opportunisticNotifications: List<StatusBarNotification>
                ) {
                    immediateToasts = immediateNotifications
                    opportunisticToasts = opportunisticNotifications
                    updateList()
                }
            }

        // The window starts hidden until a list update finds toasts to show.
        hide()

        initSwipeGestureDetector(toastsAdapter, recyclerView)
        addAnimationUpdateListener()
    }

    private fun addAnimationUpdateListener() {
        toastAnimation.apply {
            // Each animation frame writes the value straight into wmParams.x and reapplies the
            // layout, moving the whole window.
            toastAnimator.addUpdateListener { animation ->
                val animatedValue = animation.animatedValue as Int
                wmParams.x = animatedValue
                updateViewLayoutParams()
            }
        }
    }

    override val windowType: Int get() {
        return 2109
    }

    /**
     * All three conditions are needed to show the window; any one failing hides it.
     */
    private fun updateVisibility() {
        if (!notificationsListVisible && !toastsListEmpty && ccbAvailable) {
            show()
        } else {
            hide()
        }
    }

    private fun updateList() {
        val currentToastList = getCurrentToastList()
        toastsListEmpty = currentToastList.isEmpty()

        updateJob?.cancel()
        updateJob = if (ccbVisible) { // if CCB is visible then update toasts immediately
            MainScope().launch {
                toastsAdapter.updateList(currentToastList)
                updateVisibility()
            }
        } else {
            MainScope().launch {
                // if CCB is collapsed, we should wait until toasts move out to update the list
                delay(ToastAnimation.TOASTS_LIST_UPDATE_DELAY)
                toastsAdapter.updateList(currentToastList)
                updateVisibility()
            }
        }

    }

    /**
     * Example: in com.norletor.videoinput with the bar hidden, the list is empty. With the bar
     * visible, ccbAvailable is true, so the opportunistic list is used. Any package outside both
     * lists always gets the immediate list.
     */
    private fun getCurrentToastList(): List<StatusBarNotification> {
        val hideToasts = HIDE_TOAST_PACKAGES.contains(currentPackage)
        return if (hideToasts && !ccbVisible) {
            emptyList()
        } else if (OPPORTUNISTIC_PACKAGES.contains(currentPackage) && ccbAvailable) {
            opportunisticToasts
        } else {
            immediateToasts
        }
    }

    override fun onDrawerVisibilityChange(visible: Boolean) {
        notificationsListVisible = visible
        updateVisibility()
    }

    override fun onActivePackageChanged(packageName: String) {
        currentPackage = packageName
        updateList()
    }

    override fun onCommonCommandBarStateChange(stateChangeEvent: StateChangeEvent) {
        val visible = stateChangeEvent.visible
        Log.d(TAG, "CCB state change: visibility = $visible")
        if (visible) {
            // Both directions start from the current x, so a change that arrives mid-slide
            // continues from where the window is rather than jumping.
            toastAnimation.startAnimation(wmParams.x)
        } else if (!visible) {
            toastAnimation.startReverseAnimation(wmParams.x)
        }

        // A hidden bar that can still be minimized counts as available, which keeps the
        // opportunistic list and the window in play.
        ccbAvailable = stateChangeEvent.visible || stateChangeEvent.minimizable
        ccbVisible = visible

        // This runs after both flags are set, so list choice and delay use the new state.
        updateList()
    }

    /**
     * Clearing the listener first stops new update jobs; the animator and any pending job are then
     * stopped before the base cleanup.
     */
    override fun destroy() {
        App.getNotificationStorage(context).toastsChangedListener = null
        removeAnimation()
        updateJob?.cancel()
        super.destroy()
    }

    private fun removeAnimation() {
        val animator = toastAnimation.toastAnimator
        // Listeners are removed before cancelling, so the cancel cannot trigger a last wmParams.x
        // write on a destroyed window.
        animator.removeAllListeners()
        animator.removeAllUpdateListeners()
        if (animator.isRunning) {
            animator.cancel()
        }
    }

    companion object {
        private const val TAG = "ToastDrawer"

        private val OPPORTUNISTIC_PACKAGES = listOf(
            "com.norletor.homescreen",
            "com.norletor.smartscreencast",
            "com.norletor.videoinput"
        )

        private val HIDE_TOAST_PACKAGES = listOf(
            "com.norletor.videoinput"
        )

        private const val OPPORTUNISTICS_UPDATE_DELAY = 1000L
    }
}
