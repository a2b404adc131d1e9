/*
 * Draws a stroked calendar outline that scales to its bounds: a rounded body, a header line across
 * it and two ring ticks rising above it. All of these use one round-capped Paint set up in the
 * constructor. The given size is reported as both intrinsic width and height, and alpha and colour
 * filter changes are applied to that Paint.
 */
package com.calteren.jm.globalrealname.view;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

public class CalendarIconDrawable extends Drawable {

    private final Paint paint;
    private final int size;
    private final float strokeWidth;

    public CalendarIconDrawable(int color, int size, float strokeWidth) {
        this.size = size;
        this.strokeWidth = strokeWidth;
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        float width = bounds.width();
        float height = bounds.height();
        // Insetting by the stroke width keeps the centred stroke inside the bounds on the left,
        // right and bottom.
        float inset = strokeWidth;
        // The body starts 22% down and the rings rise 16% of the height above it, so at height 40
        // the body starts at 8.8 and the rings start at 2.4.
        float top = bounds.top + height * 0.22f;
        RectF rect = new RectF(
                bounds.left + inset,
                top,
                bounds.right - inset,
                bounds.bottom - inset);
        float radius = Math.min(width, height) * 0.12f;
        canvas.drawRoundRect(rect, radius, radius, paint);

        // The header line sits 26% of the way down the body's height.
        float dividerY = top + (bounds.bottom - top) * 0.26f;
        canvas.drawLine(rect.left, dividerY, rect.right, dividerY, paint);
        float ringTop = top - height * 0.16f;
        // The rings sit at 32% and 68% of the width, symmetric about the centre.
        float leftRing = bounds.left + width * 0.32f;
        float rightRing = bounds.left + width * 0.68f;
        canvas.drawLine(leftRing, ringTop, leftRing, top, paint);
        canvas.drawLine(rightRing, ringTop, rightRing, top, paint);
    }

    @Override
    public int getIntrinsicWidth() {
        return size;
    }

    @Override
    public int getIntrinsicHeight() {
        return size;
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // TRANSLUCENT because only the strokes are painted and the rest of the bounds stays
        // transparent.
        return PixelFormat.TRANSLUCENT;
    }
}
