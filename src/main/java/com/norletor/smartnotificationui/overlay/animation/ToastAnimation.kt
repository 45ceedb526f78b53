/*
 * Wraps a linear integer ValueAnimator that runs from startValue to endValue over 330 ms, and only
 * starts or reverses it when the caller's reported position is the matching end.
 */
package com.norletor.smartnotificationui.overlay.animation

import android.animation.ValueAnimator
import android.view.animation.LinearInterpolator

class ToastAnimation(private val startValue: Int, private val endValue: Int) {

    private val interpolator = LinearInterpolator()
    val toastAnimator: ValueAnimator = ValueAnimator.ofInt(startValue, endValue).apply {
        interpolator = this@ToastAnimation.interpolator
        duration = ANIMATION_DURATION
    }

    /**
     * Assumes that hiding is done from the latest
     */
    fun startReverseAnimation(previousPosition: Int) {
        // With a range of 0 to 120, any position other than 120 makes this a no-op.
        if(previousPosition != endValue) return
        toastAnimator.reverse()
    }

    /**
     * Assumes that showing is done from oldest
     */
    fun startAnimation(previousPosition: Int) {
        // Mirror of the reverse check: it only plays forward from startValue.
        if(previousPosition != startValue) return
        toastAnimator.start()
    }

    companion object {
        private const val EXECUTION_TIME_FACTOR = 90L
        private const val ANIMATION_DURATION = 330L // milliseconds
        const val TOASTS_LIST_UPDATE_DELAY = 240L
    }
}
