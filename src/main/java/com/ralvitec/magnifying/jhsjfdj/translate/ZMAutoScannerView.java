/*
 * Draws a dimmed scanning overlay: a square frame outline, a hint line of text below it, and a
 * scan-line image that slides down inside the frame. onMeasure sizes the view and computes
 * frameRect, and onDraw reads that rect, so nothing is painted until the view has been measured.
 * Each onDraw advances the shared scanLineOffset by 6 px and requests another redraw of the frame
 * area after 10 ms, which keeps the animation running frame by frame.
 */
package com.ralvitec.magnifying.jhsjfdj.translate;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;

import com.ralvitec.magnifying.jhsjfdj.R;

public class ZMAutoScannerView extends View {
    // 扫描区域之外的遮罩颜色
    public final int maskColor = Color.parseColor("#60000000");
    // 边框颜色
    public final int cornerColor = Color.parseColor("#FFFFFF");
    // 扫描线颜色
    public final int scanLineColor = Color.parseColor("#FFFFFF");
    /**
     * Colour of the hint text below the frame.
     */
    public final int textColor = Color.parseColor("#ffffff");

    // 边框的线宽
    public final int strokeWidth;
    // 提示文字的距离
    public final int textOffset;
    // 提示文字
    public String hintText = "将二维码放入框内，即可自动扫描";

    // 扫描框的绘制边界
    public Rect frameRect;
    // 扫描框的宽度值设置
    public int defaultWidth;
    // 扫描框的高度值设置
    public int defaultHeight;

    // 扫描线相对扫描框顶部的偏移
    public int scanLineOffset = 0;
    // ---------------- 绘制的画笔 -----------------------

    // 画扫描区域之外的颜色
    public Paint maskPaint;
    // 画扫描框边框的画笔
    public Paint cornerPaint;
    // 画扫描线的画笔
    public Paint scanLinePaint;
    // 画文字提示的画笔
    public Paint textPaint;

    // 测量得到的宽高
    public int measuredWidth, measuredHeight;

    /**
     * Pixel sizes are converted from dp once here using the current display density, and the four
     * paints built here are reused by every draw.
     */
    public ZMAutoScannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        dpToPx(20);
        strokeWidth = dpToPx(4);
        textOffset = dpToPx(35);

        defaultHeight = defaultWidth = dpToPx(100);
        dpToPx(10);
        maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        maskPaint.setColor(maskColor);
        cornerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        cornerPaint.setColor(cornerColor);
        cornerPaint.setStrokeWidth(strokeWidth);
        cornerPaint.setStyle(Paint.Style.STROKE);
        scanLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        scanLinePaint.setColor(scanLineColor);
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(textColor);
        textPaint.setTextSize(dpToPx(14));
    }

    @Override
    public void onDraw(Canvas canvas) {
        // frameRect is only assigned in onMeasure, so a draw before the first measure paints
        // nothing.
        if (frameRect == null) {
            return;
        }
        int width = canvas.getWidth();
        int height = canvas.getHeight();
        // 画阴影区域
        canvas.drawRect(0, 0, width, frameRect.top, maskPaint);
        // Four strips cover everything outside the frame; the side and bottom strips extend one
        // pixel past frameRect.bottom and start one pixel right of frameRect.right, leaving the
        // frame interior undimmed.
        canvas.drawRect(0, frameRect.top, frameRect.left, frameRect.bottom + 1, maskPaint);
        canvas.drawRect(frameRect.right + 1, frameRect.top, width, frameRect.bottom + 1, maskPaint);
        canvas.drawRect(0, frameRect.bottom + 1, width, height, maskPaint);
        // 画扫描区提示文字
        canvas.drawText(hintText, (width - textPaint.measureText(hintText)) / 2,
                frameRect.bottom + textOffset, textPaint);

        // 定义扫描框边框的折线
        Path cornerPath = new Path();
        // top-left
        cornerPath.moveTo(frameRect.left - strokeWidth / 2, frameRect.top);
        // top-right
        cornerPath.lineTo(frameRect.right, frameRect.top);
        // bottom-right
        cornerPath.lineTo(frameRect.right, frameRect.bottom);
        // bottom-left
        cornerPath.lineTo(frameRect.left, frameRect.bottom);
        cornerPath.lineTo(frameRect.left, frameRect.bottom);
        // The path starts half a stroke left of the top-left corner and ends half a stroke below
        // it, so the stroke ends overlap and close that corner.
        cornerPath.lineTo(frameRect.left, frameRect.top + strokeWidth / 2);

        canvas.drawPath(cornerPath, cornerPaint);

        // Once the offset passes the frame height minus the 10 dp line height, it resets to 0 and
        // no line is drawn that frame; otherwise it steps 6 px and the image is stretched into a
        // strip 10 dp tall at that offset.
        if (scanLineOffset > (frameRect.bottom - frameRect.top) - dpToPx(10)) {
            scanLineOffset = 0;
        } else {
            scanLineOffset += 6;
            Rect rect = new Rect();
            rect.left = frameRect.left;
            rect.top = frameRect.top + scanLineOffset;
            rect.right = frameRect.right;
            rect.bottom = frameRect.top + dpToPx(10) + scanLineOffset;
            // 扫描线图片
            BitmapDrawable bitmapDrawable = (BitmapDrawable) getResources().getDrawable(R.mipmap.scan_line);
            Bitmap bitmap = bitmapDrawable.getBitmap();
            canvas.drawBitmap(bitmap, null, rect, scanLinePaint);
        }
        // Only the frame region is invalidated, after 10 ms, so the loop continues for as long as
        // the view keeps being drawn.
        postInvalidateDelayed(10, frameRect.left, frameRect.top, frameRect.right, frameRect.bottom);

    }

    /**
     * 测量自定义宽高
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        if (widthMode == MeasureSpec.EXACTLY) {
            // Parent has told us how big to be. So be it.
            measuredWidth = widthSize;
        } else {
            measuredWidth = defaultWidth;
            if (widthMode == MeasureSpec.AT_MOST) {
                // Child wants to be our size, but our size is not fixed. Constrain child to not be bigger than us.
                measuredWidth = Math.min(measuredWidth, widthSize);
            }
        }

        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        if (heightMode == MeasureSpec.EXACTLY) {
            // Parent has told us how big to be. So be it.
            measuredHeight = heightSize;
        } else {
            measuredHeight = defaultHeight;
            if (heightMode == MeasureSpec.AT_MOST) {
                // Child wants to be our size, but our size is not fixed. Constrain child to not be bigger than us.
                measuredHeight = Math.min(measuredHeight, heightSize);
            }
        }
        // Padding is subtracted from the chosen size before it is reported, so the measured
        // dimension excludes padding.
        measuredHeight = measuredHeight - getPaddingBottom() - getPaddingTop();

        measuredWidth = measuredWidth - getPaddingLeft() - getPaddingRight();

        setMeasuredDimension(measuredWidth, measuredHeight);

        // Portrait case: for 600 x 1000, left is 100, right 500, top 250, and bottom 250 + 400 =
        // 650, giving a 400 px square.
        int left = measuredWidth / 6;
        int right = measuredWidth / 6 * 5;

        // 上边距为屏幕的四分之一
        int top = measuredHeight / 4;
        // 框高为left到right的长度
        int bottom = measuredHeight / 4 + (right - left);

        // Landscape case: for 1000 x 600, top is 75, bottom 75 * 6 = 450, the side is 375, left
        // (1000 - 375) / 2 = 312 and right 687, centring the square horizontally.
        if (measuredHeight < measuredWidth) {
            // 横屏
            // 上边距为屏幕的八分之一
            top = measuredHeight / 8;
            // 下边距为高度的八分之六
            bottom = measuredHeight / 8 * 6;

            // 长宽都为top到bottom的距离
            left = (measuredWidth - (bottom - top)) / 2;
            right = left + (bottom - top);
        }

        frameRect = new Rect(left, top, right, bottom);
    }

    /**
     * 设置提示文字
     */
    public void setText(String text) {
        // The new text is shown on the next onDraw, where it is re-measured and centred.
        hintText = text;
    }


    /**
     * dp转换为px
     */
    public final int dpToPx(int dp) {
        // Adding 0.5 before the int cast rounds to the nearest pixel; at density 1.5, 35 dp gives
        // 52.5 + 0.5 = 53 px.
        return (int) (dp * getContext().getResources().getDisplayMetrics().density + 0.5f);
    }
}
