/*
 * Hosts a drawer's root layout as an overlay window and gives subclasses shared show, hide, swipe
 * and teardown behaviour. Construction inflates the layout, builds the window parameters and adds
 * the view to the WindowManager straight away, so the window exists from construction until
 * destroy. Subclasses resize the window by changing wmParams and then calling
 * updateViewLayoutParams. Visibility changes made through show or hide are reported to the
 * subscribed VisibilityListeners.
 */
package com.norletor.smartnotificationui.overlay.drawer

import android.content.Context
import android.graphics.PixelFormat
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.LinearLayout
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.norletor.smartnotificationui.NotificationActionListener
import com.norletor.smartnotificationui.R
import com.norletor.smartnotificationui.overlay.base.BaseListAdapter

abstract class BaseDrawer(
    val context: Context,
    val rootLayoutId: Int
) {
    interface VisibilityListener { fun onDrawerVisibilityChange(visible: Boolean) }

    companion object {
        private const val TAG = "BaseDrawer"
    }

    protected val notificationActionListener: NotificationActionListener =
        NotificationActionListener(context)
    private val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    protected val rootView: ViewGroup =
        LayoutInflater.from(context).inflate(rootLayoutId, null) as ViewGroup
    private val visibilityListeners: MutableSet<VisibilityListener> = mutableSetOf()
    /**
     * The window takes no key focus, and touches outside it pass to the windows behind. Those
     * outside touches still reach the root view as ACTION_OUTSIDE. The window sits at the
     * top-start corner, offset by the padding dimensions, with a fixed width and full height.
     */
    protected val wmParams = WindowManager.LayoutParams(
        windowType,
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL or
                WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN or
                WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
        PixelFormat.TRANSLUCENT
    ).apply {
        gravity = Gravity.TOP or Gravity.START
        x = context.resources.getDimensionPixelOffset(R.dimen.drawer_padding_x)
        y = context.resources.getDimensionPixelOffset(R.dimen.drawer_padding_y)
        width = context.resources.getDimensionPixelOffset(R.dimen.drawer_width)
        height = WindowManager.LayoutParams.MATCH_PARENT
    }

    init {
        // The layout was inflated without a parent, so it has no layout params until they are set
        // here.
        rootView.layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        wm.addView(rootView, wmParams)
    }

    /**
     * Swiping a row left or right hands that row's item to the adapter's swipe handler and then
     * redraws the whole list. The row is not removed here, so what stays on screen depends on the
     * adapter's data.
     */
    fun initSwipeGestureDetector(adapter: BaseListAdapter, recyclerView: RecyclerView) {
        val touchHelper = ItemTouchHelper(object : ItemTouchHelper.SimpleCallback(
            0, ItemTouchHelper.RIGHT or ItemTouchHelper.LEFT) {
            override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder,
                                target: RecyclerView.ViewHolder): Boolean {
                // Drag directions are 0, so rows are never reordered.
                return false
            }

            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, swipeDir: Int) {
                val position = viewHolder.adapterPosition
                val notification = adapter.getItem(position)
                adapter.sendOnSwipeGesture(notification)
                adapter.notifyDataSetChanged()
            }
        })
        touchHelper.attachToRecyclerView(recyclerView)
    }

    /**
     * Changes to wmParams made after the view was added take effect only once passed back through
     * updateViewLayout.
     */
    protected fun updateViewLayoutParams() {
        wm.updateViewLayout(rootView, wmParams)
        rootView.requestLayout()
    }

    open fun show() {
        rootView.visibility = View.VISIBLE
        notifyVisibility(true)
    }

    open fun hide() {
        rootView.visibility = View.GONE
        notifyVisibility(false)
    }

    /**
     * Only VISIBLE counts as visible; INVISIBLE and GONE both read as hidden.
     */
    val isVisible: Boolean get() = rootView.visibility == View.VISIBLE

    /**
     * Because this is a set, subscribing the same listener twice stores it once, and it is called
     * once per change.
     */
    fun subscribe(listener: VisibilityListener) { visibilityListeners.add(listener) }

    fun unsubscribe(listener: VisibilityListener) { visibilityListeners.remove(listener) }

    private fun notifyVisibility(visible: Boolean) {
        for (item in visibilityListeners) { item.onDrawerVisibilityChange(visible) }
    }

    /**
     * Removes the window synchronously. Any exception from removal is logged and swallowed rather
     * than thrown.
     */
    open fun destroy() {
        try {
            wm.removeViewImmediate(rootView)
            rootView.removeAllViews()
        } catch (e: Exception) { Log.e(TAG, "Error has occurred!") }
    }

    /**
     * This is read while wmParams is built during BaseDrawer construction, before subclass
     * properties are initialised. An override must therefore compute it without subclass state, as
     * a constant getter does.
     */
    protected abstract val windowType: Int
}
