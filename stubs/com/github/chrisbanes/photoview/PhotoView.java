package com.github.chrisbanes.photoview;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * Stand-in for PhotoView (no registry serves it), with the members the editor calls: an image
 * view whose picture is zoomed by pinching and moved by dragging, within the scale levels and
 * without leaving an edge of the view uncovered. The scale is that of the picture's pixels on
 * screen.
 */
public class PhotoView extends ImageView {

    private final PhotoViewAttacher attacher = new PhotoViewAttacher(this);
    private final Matrix matrix = new Matrix();
    private float minScale = 1, midScale = 1.75f, maxScale = 3;
    private boolean centred;
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector dragDetector;

    public PhotoView(Context context) {
        this(context, null);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float scale = Math.max(minScale, Math.min(maxScale, getScale() * detector.getScaleFactor()));
                zoom(scale / getScale(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        dragDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                matrix.postTranslate(-distanceX, -distanceY);
                apply();
                return true;
            }
        });
    }

    public PhotoViewAttacher getAttacher() {
        return attacher;
    }

    /**
     * The picture always sits where the matrix puts it; a new picture starts at its own size, in the
     * middle of the view with CENTER, else at its top left.
     */
    @Override
    public void setScaleType(ScaleType scaleType) {
        centred = scaleType == ScaleType.CENTER;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        if (matrix != null) {
            matrix.reset();
            if (centred && drawable != null) {
                matrix.setTranslate((getWidth() - drawable.getIntrinsicWidth()) / 2f, (getHeight() - drawable.getIntrinsicHeight()) / 2f);
            }
            apply();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        apply();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (attacher.resizing || attacher.locked || getDrawable() == null) {
            return false;
        }
        scaleDetector.onTouchEvent(event);
        if (!scaleDetector.isInProgress()) {
            dragDetector.onTouchEvent(event);
        }
        return true;
    }

    public float getScale() {
        float[] values = new float[9];
        matrix.getValues(values);
        return values[Matrix.MSCALE_X];
    }

    public void setScale(float scale) {
        zoom(scale / getScale(), getWidth() / 2f, getHeight() / 2f);
    }

    /** Sets the scale levels: minimum, medium and maximum. */
    public void setScaleLevels(float minimum, float medium, float maximum) {
        minScale = minimum;
        midScale = medium;
        maxScale = maximum;
    }

    /** Copies the matrix that puts the picture on screen. */
    public void getDisplayMatrix(Matrix out) {
        out.set(matrix);
    }

    void setDisplayMatrix(Matrix displayMatrix) {
        matrix.set(displayMatrix);
        apply();
    }

    private void zoom(float factor, float focusX, float focusY) {
        matrix.postScale(factor, factor, focusX, focusY);
        apply();
    }

    /** Keeps the picture over the whole view, or centred where it is smaller, and shows it. */
    private void apply() {
        Drawable drawable = getDrawable();
        if (drawable != null) {
            RectF bounds = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            matrix.mapRect(bounds);
            matrix.postTranslate(shift(bounds.left, bounds.right, getWidth()), shift(bounds.top, bounds.bottom, getHeight()));
        }
        setImageMatrix(matrix);
    }

    private static float shift(float start, float end, int size) {
        if (end - start <= size) {
            return (size - (end - start)) / 2 - start;
        }
        if (start > 0) {
            return -start;
        }
        return end < size ? size - end : 0;
    }
}
