/*
 * Draws a three-by-three guide grid of two horizontal and two vertical lines at one and two thirds
 * of the view's size. Every constructor builds the stroke paint first, because onDraw dereferences
 * it with !!.
 */
package com.ralvitec.magnifying.jhsjfdj.translate

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import com.ralvitec.magnifying.jhsjfdj.R

class JSSGridView : View {

    var paint: Paint? = null

    constructor(context: Context) : super(context) {
        initPaint(context)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        initPaint(context)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        initPaint(context)
    }


    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        // k is 1/3 on the first pass and 2/3 on the second, so a 300x600 view gets horizontal
        // lines at y=200 and 400 and vertical lines at x=100 and 200.
        var k = 1.0f / 3
        val viewHeight = height
        val viewWidth = width
        // Two horizontal and two vertical lines at one and two thirds
        for (i in 1 until 3) {
            canvas?.drawLine(0.0f, k * viewHeight, viewWidth * 1.0f, viewHeight * k, paint!!)
            canvas?.drawLine(k * viewWidth, 0.0f, k * viewWidth, viewHeight * 1.0f, paint!!)
            k = 2.0f / 3
        }
    }

    /**
     * 初始化
     */
    fun initPaint(context: Context) {
        paint = Paint()
        paint?.run {
            isAntiAlias = true
            style = Paint.Style.STROKE
            strokeWidth = 1f
            color =
                context.resources.getColor(R.color.a9e9e9e)
        }

    }
}
