/*
 * Wraps another drawable and reports a fixed intrinsic width and height, so a widget that sizes a
 * drawable by its intrinsic size uses the given pixels. Drawing, alpha, colour filter and opacity
 * are forwarded to the wrapped drawable.
 */
package com.calteren.jm.agreement.view;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class FixedSizeDrawable extends Drawable {
    private final Drawable inner;
    private final int width;
    private final int height;

    public FixedSizeDrawable(Drawable inner, int width, int height) {
        // mutate() keeps alpha or filter changes made here from reaching other drawables loaded
        // from the same resource.
        this.inner = inner.mutate();
        this.width = width;
        this.height = height;
    }

    @Override
    public int getIntrinsicWidth() {
        return width;
    }

    @Override
    public int getIntrinsicHeight() {
        return height;
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        // Bounds are copied on every draw, so the inner drawable follows whatever bounds the host
        // sets.
        inner.setBounds(getBounds());
        inner.draw(canvas);
    }

    @Override
    public void setAlpha(int alpha) {
        inner.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(@Nullable ColorFilter colorFilter) {
        inner.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return inner.getOpacity();
    }
}
