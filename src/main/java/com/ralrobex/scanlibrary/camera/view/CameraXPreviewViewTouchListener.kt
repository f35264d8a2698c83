/*
 * Passes every touch first to a scale detector and, while no pinch is under way, to a gesture
 * detector. Pinch factors, confirmed single taps, double taps and long presses go to the one
 * CustomTouchListener set through setCustomTouchListener. Until it is set, gestures are dropped.
 */
package com.ralrobex.scanlibrary.camera.view

import android.annotation.SuppressLint
import android.content.Context
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View

/** Turns touches on the camera preview into zoom, tap, double tap and long press. */
class CameraXPreviewViewTouchListener(context: Context) : View.OnTouchListener {
    private var customTouchListener: CustomTouchListener? = null

    interface CustomTouchListener {
        fun zoom(delta: Float)

        fun click(x: Float, y: Float)

        fun doubleClick(x: Float, y: Float)

        fun longPress(x: Float, y: Float)
    }

    private val gestureDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        // A confirmed tap waits out the double-tap window, so a double tap never also gives a
        // click.
        override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
            customTouchListener?.click(e.x, e.y)
            return true
        }

        override fun onDoubleTap(e: MotionEvent): Boolean {
            customTouchListener?.doubleClick(e.x, e.y)
            return true
        }

        override fun onLongPress(e: MotionEvent) {
            customTouchListener?.longPress(e.x, e.y)
        }
    })

    private val scaleGestureDetector = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            // scaleFactor is the change since the previous scale event, above 1 when the fingers
            // spread, not the total zoom.
            customTouchListener?.zoom(detector.scaleFactor)
            return true
        }
    })

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        scaleGestureDetector.onTouchEvent(event)
        // Skipping the gesture detector mid-pinch keeps two-finger moves from counting as taps or
        // long presses.
        if (!scaleGestureDetector.isInProgress) gestureDetector.onTouchEvent(event)
        // Every event is consumed so the view keeps receiving the rest of each gesture.
        return true
    }

    fun setCustomTouchListener(customTouchListener: CustomTouchListener) {
        this.customTouchListener = customTouchListener
    }
}
