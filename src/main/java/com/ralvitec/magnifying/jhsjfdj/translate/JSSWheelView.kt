/*
 * Drags and flings move a fractional position measured in rows, and onDraw places each item
 * relative to it, using a row height of one third of the view. On release, a target row is picked
 * from the position and the fling speed and clamped to the selectable range. settle then animates
 * there for 200 ms and reports the row's index and text.
 */
package com.ralvitec.magnifying.jhsjfdj.translate

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.View
import com.ralvitec.magnifying.jhsjfdj.bean.JSSTranslationBean

/**
 * A vertical wheel of texts with three rows showing; the middle row is the selected one. The blank
 * items at both ends of the list only pad it, so the selectable rows are 1 to size - 2.
 */
class JSSWheelView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : View(context, attrs) {

    private val items = mutableListOf<String>()
    // The row at the middle, in rows; fractional while the wheel moves.
    private var position = 0f
    /**
     * Colour of the row nearest the middle; every other row is drawn grey.
     */
    private var selectedColor = Color.BLACK
    private var listener: ((Int, String) -> Unit)? = null
    private var lastY = 0f
    /**
     * Exists only during a gesture: it is obtained on down and recycled on up or cancel.
     */
    private var velocityTracker: VelocityTracker? = null
    private var animator: ValueAnimator? = null
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.CENTER
        textSize = 16 * resources.displayMetrics.scaledDensity
    }

    /**
     * Zero before layout, which is why drawing and touch handling bail out on it.
     */
    private val rowHeight: Float
        get() = height / 3f

    fun setItems(list: List<JSSTranslationBean>) {
        items.clear()
        list.mapTo(items) { it.content }
        position = firstIndex().toFloat()
        invalidate()
    }

    fun setSelectedTextColor(color: Int) {
        selectedColor = color
        invalidate()
    }

    fun setOnWheelViewListener(listener: (Int, String) -> Unit) {
        this.listener = listener
    }

    /**
     * With more than two items the ends are padding: 5 items give rows 1 to 3, while 2 items give
     * rows 0 to 1.
     */
    private fun firstIndex() = if (items.size > 2) 1 else 0

    private fun lastIndex() = if (items.size > 2) items.size - 2 else items.size - 1

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The default height is three rows of 48 dp, unless the parent fixes the height.
        val row = (48 * resources.displayMetrics.density).toInt()
        setMeasuredDimension(
            getDefaultSize(suggestedMinimumWidth, widthMeasureSpec),
            resolveSize(row * 3, heightMeasureSpec)
        )
    }

    override fun onDraw(canvas: Canvas) {
        if (rowHeight <= 0f) return
        // The row nearest the middle is highlighted; position 1.6 highlights row 2.
        val selected = Math.round(position)
        // Ascent is negative, so subtracting this midpoint centres each line of text on its row.
        val centerOffset = (paint.descent() + paint.ascent()) / 2
        for (i in items.indices) {
            // A height of 300 gives rows of 100, so at position 1.0 item 2 is centred at 150 + 100
            // = 250.
            val centerY = height / 2f + (i - position) * rowHeight
            if (centerY < -rowHeight || centerY > height + rowHeight) continue
            paint.color = if (i == selected) selectedColor else 0xFF999999.toInt()
            canvas.drawText(items[i], width / 2f, centerY - centerOffset, paint)
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (items.isEmpty() || rowHeight <= 0f) return false
        if (event.actionMasked == MotionEvent.ACTION_DOWN) {
            // A running snap jumps to its row, and the drag goes on from there.
            animator?.end()
            lastY = event.y
            velocityTracker = VelocityTracker.obtain()
            parent?.requestDisallowInterceptTouchEvent(true)
        }
        velocityTracker?.addMovement(event)
        when (event.actionMasked) {
            MotionEvent.ACTION_MOVE -> {
                // Dragging down moves to earlier items, and the clamp allows half a row of
                // overshoot past either end.
                position = (position - (event.y - lastY) / rowHeight)
                    .coerceIn(firstIndex() - 0.5f, lastIndex() + 0.5f)
                lastY = event.y
                invalidate()
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                val tracker = velocityTracker
                tracker?.computeCurrentVelocity(1000)
                // Upward flings have negative velocity and move to later rows. With rowHeight 100,
                // position 2.0 and -1000 px/s, the target is round(2 + 2) = 4, which is then
                // clamped.
                val velocity = tracker?.yVelocity ?: 0f
                tracker?.recycle()
                velocityTracker = null
                // A fling carries the wheel on by about a fifth of a second's travel.
                settle(Math.round(position - velocity * 0.2f / rowHeight).coerceIn(firstIndex(), lastIndex()))
            }
        }
        return true
    }

    private fun settle(target: Int) {
        animator = ValueAnimator.ofFloat(position, target.toFloat()).apply {
            duration = 200
            addUpdateListener {
                position = it.animatedValue as Float
                invalidate()
            }
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    animator = null
                    position = target.toFloat()
                    invalidate()
                    // This also runs when a new touch ends the animation early, so the listener
                    // fires then too.
                    listener?.invoke(target, items[target])
                }
            })
            start()
        }
    }
}
