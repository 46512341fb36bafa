/*
 * An ImageView that zooms with a pinch and pans with a drag while zoomed. ExtendedViewPager asks
 * canPanHorizontally() so that a zoomed page pans before the pager turns the page.
 */
package com.quavilia.russian.common;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

public class TouchImageView extends ImageView {
    private static final float MAX_SCALE = 4f;

    private final Matrix imageMatrix = new Matrix();
    private final ScaleGestureDetector scaleDetector;
    private float scale = 1f;
    private float lastX, lastY;

    public TouchImageView(Context context) {
        this(context, null);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float factor = Math.max(1f / scale, Math.min(detector.getScaleFactor(), MAX_SCALE / scale));
                scale *= factor;
                imageMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                fitTranslation();
                return true;
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (scale > 1f && !scaleDetector.isInProgress()) {
                    imageMatrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
                    fitTranslation();
                }
                lastX = event.getX();
                lastY = event.getY();
                break;
        }
        return true;
    }

    // True when the zoomed image can still move in the given direction (negative = towards its left edge)
    public boolean canPanHorizontally(int direction) {
        if (scale <= 1f)
            return false;

        float[] values = new float[9];
        imageMatrix.getValues(values);
        float x = values[Matrix.MTRANS_X];
        float overflow = contentWidth() * scale - getWidth();
        if (overflow <= 0)
            return false;

        return direction < 0 ? x < 0 : x > -overflow;
    }

    private float contentWidth() {
        Drawable drawable = getDrawable();
        return drawable == null ? getWidth() : Math.max(getWidth(), drawable.getIntrinsicWidth());
    }

    private void fitTranslation() {
        float[] values = new float[9];
        imageMatrix.getValues(values);
        float minX = Math.min(0, getWidth() - contentWidth() * scale);
        float minY = Math.min(0, getHeight() * (1 - scale));
        float x = Math.max(minX, Math.min(0, values[Matrix.MTRANS_X]));
        float y = Math.max(minY, Math.min(0, values[Matrix.MTRANS_Y]));
        imageMatrix.postTranslate(x - values[Matrix.MTRANS_X], y - values[Matrix.MTRANS_Y]);
        setImageMatrix(imageMatrix);
    }
}
