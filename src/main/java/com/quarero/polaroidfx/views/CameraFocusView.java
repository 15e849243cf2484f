package com.quarero.polaroidfx.views;

import android.animation.Animator;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import android.support.v4.content.ContextCompat;

import com.quarero.polaroidfx.R;

/**
 * Placed on the preview surface to signify the user focusing on the point,
 * with a one-second flashing highlight after which the view is removed.
 */
public final class CameraFocusView extends View {

    private Paint mPaint;

    public CameraFocusView(Context context) {
        this(context, null);
    }

    public CameraFocusView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // get the colors that we'll need to create the highlight effect
        int colorFrame = ContextCompat.getColor(context, R.color.colorAccent);
        int colorHighlight1 = ContextCompat.getColor(context, R.color.colorCameraFocusHighlight1);
        int colorHighlight2 = ContextCompat.getColor(context, R.color.colorCameraFocusHighlight2);

        // we create the initial frame, colored gradient (1 second)
        mPaint = new Paint();
        mPaint.setColor(colorFrame);
        mPaint.setStyle(Paint.Style.STROKE);
        // Width is in raw pixels, not dp.
        mPaint.setStrokeWidth(6);
        // Animates Paint.setColor through frame, highlight1, highlight2 and back to frame over
        // 1000 ms. That is three segments of about 333 ms each.
        ObjectAnimator objectAnimator = ObjectAnimator.ofObject(mPaint, "color",
                new ArgbEvaluator(), colorFrame, colorHighlight1, colorHighlight2, colorFrame);
        objectAnimator.setDuration(1000);
        // Changing the paint does not redraw by itself, so every animation frame invalidates the
        // view.
        objectAnimator.addUpdateListener(valueAnimator -> invalidate());
        objectAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {}

            @Override
            public void onAnimationCancel(Animator animation) {}

            @Override
            public void onAnimationRepeat(Animator animation) {}

            @Override
            public void onAnimationEnd(Animator animation) {
                // when the focus animation ends, we remove the view, so it doesn't bother us anymore
                ViewGroup viewGroup = (ViewGroup) CameraFocusView.this.getParent();
                // Each view removes itself after one run, so every focus tap needs a new instance.
                viewGroup.removeView(CameraFocusView.this);
            }
        });
        // Started in the constructor, so the 1 s runs from creation, not from attachment.
        objectAnimator.start();
    }

    @Override
    public void onDraw(Canvas canvas) {
        // The stroke is centred on the view's edges, so half of the 6 px width falls outside the
        // bounds and is clipped.
        canvas.drawRect(0, 0, getWidth(), getHeight(), mPaint);
    }
}
