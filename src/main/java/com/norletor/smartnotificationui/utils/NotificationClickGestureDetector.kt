/*
 * Turns single taps on the view into onClick calls: the constructor sets a touch listener that
 * passes every event to a gesture detector, and the detector's listener calls the optional
 * listener when it sees a single tap.
 */
package com.norletor.smartnotificationui.utils

import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import androidx.core.view.GestureDetectorCompat

class NotificationClickGestureDetector(val view: View) {

    interface NotificationGestureListener {
        fun onClick()
    }

    private val gestureDetectorListener = object : GestureDetector.SimpleOnGestureListener() {
        // Returning true marks the down event as handled, so the view keeps sending the rest of
        // the gesture; with false, the up event that triggers onSingleTapUp would never arrive.
        override fun onDown(event: MotionEvent): Boolean {
            return true
        }

        override fun onSingleTapUp(e: MotionEvent): Boolean {
            listener?.onClick()
            return true
        }
    }

    private val gestureDetector = GestureDetectorCompat(view.context, gestureDetectorListener)

    var listener: NotificationGestureListener? = null

    private val touchListener = View.OnTouchListener { _, event -> gestureDetector.onTouchEvent(event) }

    init {
        view.setOnTouchListener(touchListener)
    }
}
