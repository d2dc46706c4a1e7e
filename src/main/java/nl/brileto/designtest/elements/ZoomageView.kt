/*
 * Shows an image under a matrix that touch gestures edit directly. Every touch goes to a scale
 * detector and then to a gesture detector. Pinches post-scale and drags post-translate a copy of
 * imageMatrix, and the copy is assigned back. Setting a drawable or resizing resets the matrix to
 * a fitted one, and animateScaleAndTranslationToMatrix moves it to a target matrix over time.
 */
package nl.brileto.designtest.elements

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Matrix
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.support.v7.widget.AppCompatImageView
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector

/**
 * An ImageView that can be zoomed with two fingers and dragged. The image starts fitted to the
 * view. A tap hands the image matrix's values and the event to the click callback, from which the
 * tapped point in image pixels follows.
 */
class ZoomageView(context: Context, attrs: AttributeSet?) : AppCompatImageView(context, attrs) {
    private var onClickCallback: ((FloatArray, MotionEvent) -> Unit)? = null

    private val gestures = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onDown(e: MotionEvent): Boolean = true

        override fun onSingleTapUp(e: MotionEvent): Boolean {
            val values = FloatArray(9)
            // Only scale and translation are in play, so the image x of a tap is (e.x - values[2])
            // / values[0]. At scale 2 and offset 100, a tap at 300 hits image pixel 100.
            imageMatrix.getValues(values)
            onClickCallback?.invoke(values, e)
            return true
        }

        override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
            // distanceX is the previous position minus the current one, hence the minus sign. A
            // fresh matrix is assigned so that the view notices the change.
            imageMatrix = Matrix(imageMatrix).apply { postTranslate(-distanceX, -distanceY) }
            return true
        }
    })

    private val scaler = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            // scaleFactor is relative to the previous event, so posting it each time accumulates:
            // 1.1 twice gives 1.21, with the focus point held in place.
            imageMatrix = Matrix(imageMatrix).apply { postScale(detector.scaleFactor, detector.scaleFactor, detector.focusX, detector.focusY) }
            return true
        }
    })

    init {
        scaleType = ScaleType.MATRIX
    }

    fun setOnClickCallback(callback: (FloatArray, MotionEvent) -> Unit) {
        onClickCallback = callback
    }

    /** Moves the image matrix to matrix in duration ms, value by value. */
    fun animateScaleAndTranslationToMatrix(matrix: Matrix, duration: Long) {
        val from = FloatArray(9)
        imageMatrix.getValues(from)
        val to = FloatArray(9)
        matrix.getValues(to)
        ValueAnimator.ofFloat(0f, 1f).apply {
            this.duration = duration
            addUpdateListener { animator ->
                val f = animator.animatedValue as Float
                // Each of the nine entries is interpolated linearly; a scale going from 1 to 3 is
                // 2 at f = 0.5.
                imageMatrix = Matrix().apply { setValues(FloatArray(9) { from[it] + (to[it] - from[it]) * f }) }
            }
            start()
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        scaler.onTouchEvent(event)
        gestures.onTouchEvent(event)
        // Always returns true, so the view keeps receiving the rest of every gesture.
        return true
    }

    override fun setImageDrawable(drawable: Drawable?) {
        super.setImageDrawable(drawable)
        fitImage()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        fitImage()
    }

    private fun fitImage() {
        val d = drawable ?: return
        // Before layout the size is 0, and a drawable without an intrinsic size cannot be fitted;
        // in either case the matrix is left alone.
        if (width == 0 || height == 0 || d.intrinsicWidth <= 0) return
        imageMatrix = Matrix().apply {
            setRectToRect(RectF(0f, 0f, d.intrinsicWidth.toFloat(), d.intrinsicHeight.toFloat()),
                    RectF(0f, 0f, width.toFloat(), height.toFloat()), Matrix.ScaleToFit.CENTER)
        }
    }
}
