/*
 * Draws a horizontal hue gradient in its top half and a solid swatch of the current colour in its
 * bottom half. The gradient shader is rebuilt whenever the size changes, because it spans the
 * view's width. A touch maps its x position to a fully saturated, full-brightness hue, repaints
 * the swatch and reports the colour to the listener given at construction.
 */
package ru.evrerex.abadzhev.nlw3dapp;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.view.MotionEvent;
import android.view.View;

/**
 * A band of hues, with the picked colour shown below it; a touch on the band picks the hue under
 * it and tells the listener.
 */
public class ColorPickerView extends View {

    public interface OnColorChangedListener {
        void colorChanged(int color);
    }

    /**
     * No positions are passed to the gradient, so these seven stops are evenly spaced. Red at both
     * ends lets the band wrap the hue circle, as the 0 to 360 degree mapping in onTouchEvent does.
     */
    private static final int[] HUES = {Color.RED, Color.YELLOW, Color.GREEN, Color.CYAN, Color.BLUE, Color.MAGENTA, Color.RED};

    private final OnColorChangedListener listener;
    private final Paint bandPaint = new Paint();
    private final Paint colorPaint = new Paint();

    public ColorPickerView(Context context, int color, OnColorChangedListener listener) {
        super(context);
        this.listener = listener;
        colorPaint.setColor(color);
        // Asks for at least 160 dp, turned into pixels with the display density.
        setMinimumHeight((int) (160 * getResources().getDisplayMetrics().density));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The gradient runs from x 0 to the new width; CLAMP repeats the end colours past it.
        bandPaint.setShader(new LinearGradient(0, 0, w, 0, HUES, null, Shader.TileMode.CLAMP));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawRect(0, 0, getWidth(), getHeight() / 2f, bandPaint);
        canvas.drawRect(0, getHeight() / 2f, getWidth(), getHeight(), colorPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Clamped to 0..1, so a drag past either edge still gives red. For example, x 120 on a
        // 480-pixel view gives 0.25 and hue 90.
        float fraction = Math.max(0f, Math.min(1f, event.getX() / getWidth()));
        int color = Color.HSVToColor(new float[]{360f * fraction, 1f, 1f});
        colorPaint.setColor(color);
        invalidate();
        listener.colorChanged(color);
        // The y position is ignored, so a touch on the swatch half also picks a hue. Every event,
        // moves included, is consumed, so dragging keeps updating the colour.
        return true;
    }
}
