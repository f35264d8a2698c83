package com.ralrobex.scanlibrary.camera.view

import android.content.Context
import android.graphics.Color
import android.graphics.Point
import android.util.AttributeSet
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import com.tools.box.R

/**
 * The focus frame drawn where the preview was tapped: white while focusing, green when focus
 * succeeded, red when it failed; it hides itself a moment after the result.
 */
class FocusImageView(context: Context, attrs: AttributeSet? = null) : AppCompatImageView(context, attrs) {
    private val hide = Runnable { visibility = View.GONE }

    init {
        setImageResource(R.drawable.focus_frame)
        visibility = View.GONE
    }

    fun startFocus(point: Point) {
        removeCallbacks(hide)
        translationX = point.x - width / 2f - left
        translationY = point.y - height / 2f - top
        setColorFilter(Color.WHITE)
        visibility = View.VISIBLE
        postDelayed(hide, FOCUS_TIMEOUT)
    }

    fun onFocusSuccess() = showResult(Color.GREEN)

    fun onFocusFailed() = showResult(Color.RED)

    private fun showResult(color: Int) {
        removeCallbacks(hide)
        setColorFilter(color)
        postDelayed(hide, RESULT_SHOWN)
    }

    private companion object {
        const val FOCUS_TIMEOUT = 3500L
        const val RESULT_SHOWN = 800L
    }
}
