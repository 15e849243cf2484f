/*
 * Fills the view's whole area with one solid color in the shape of a rounded rectangle with a
 * 10-pixel corner radius. The outline is rebuilt from the new width and height each time the size
 * changes, and every draw clips to that outline and then fills it. The color comes from setColor,
 * which also schedules a redraw.
 */
package com.quarero.polaroidfx.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Region;
import android.util.AttributeSet;
import android.view.View;

public final class RoundCornerView extends View {

    private Paint paint = new Paint();
    private Path path = new Path();
    private RectF bounds = new RectF(0, 0, 0, 0);

    public RoundCornerView(Context context) {
        this(context, null);
    }

    public RoundCornerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundCornerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        paint.setAlpha(255);
        paint.setAntiAlias(true);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Without the reset, each resize would add another rounded rectangle to the old outline
        // instead of replacing it.
        this.path.reset();
        bounds.set(0, 0, w, h);
        this.path.addRoundRect(bounds, 10, 10, Path.Direction.CCW);
        this.path.close();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Saving and restoring to this count keeps the rounded clip from reaching any later
        // drawing on the same canvas.
        int save = canvas.save();
        canvas.clipPath(path, Region.Op.INTERSECT);
        canvas.drawPath(path, paint);
        canvas.restoreToCount(save);
    }

    public void setColor(int color) {
        paint.setColor(color);
        // The paint is only read in onDraw, so a redraw is requested here to make the new color
        // appear.
        invalidate();
    }

}
