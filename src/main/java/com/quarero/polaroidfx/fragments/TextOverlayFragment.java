/*
 * Lays a view over the photo's frame, placed by the bounds given to newInstance. The view draws
 * one line of text, or a grey hint while the text is empty. Dragging moves the text and pinching
 * scales it, with place and size kept as fractions of the view. Taps and long presses go to the
 * host, which must implement TextOverlayListener. The host sets the words, colour and typeface
 * through setTextStyle and takes the finished text from getTextBitmap as a bitmap the size of the
 * view.
 */
package com.quarero.polaroidfx.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.quarero.polaroidfx.R;
import com.quarero.polaroidfx.helpers.TypefaceHelper;

/**
 * The text over the frame while the text tool is open: a tap asks for the keyboard, a long press
 * for the typeface picker; the text is dragged and pinched to its place and size.
 */
public class TextOverlayFragment extends Fragment {

    public interface TextOverlayListener {
        void onShowTypefacePicker();

        void onShowKeyboard();
    }

    // where the text starts: centred on the frame's bottom border, a tenth of the frame's width high
    private static final float START_X = 0.5f, START_Y = 0.88f, START_SIZE = 0.1f;

    private TextOverlayListener mListener;
    private TextOverlayView mView;

    /**
     * The bounds, in pixels, become the view's size and its top-left margins inside its
     * FrameLayout.
     */
    public static TextOverlayFragment newInstance(Rect bounds) {
        TextOverlayFragment fragment = new TextOverlayFragment();
        Bundle args = new Bundle();
        args.putParcelable("bounds", bounds);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mListener = (TextOverlayListener) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Rect bounds = getArguments().getParcelable("bounds");
        mView = new TextOverlayView(getContext(), getString(R.string.editor_text_hint));
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(bounds.width(), bounds.height());
        params.setMargins(bounds.left, bounds.top, 0, 0);
        mView.setLayoutParams(params);
        // Sandman_Fill.ttf is the starting typeface until setTextStyle picks another.
        mView.setTypeface(TypefaceHelper.loadFromAssets("Sandman_Fill.ttf", getContext()));
        return mView;
    }

    /** The text as the frame shows it, or null when nothing was written. */
    public Bitmap getTextBitmap() {
        // No bitmap is made before layout, while the width is 0, or while the text is empty. The
        // hint therefore never reaches the bitmap.
        if (mView.text.isEmpty() || mView.getWidth() == 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(mView.getWidth(), mView.getHeight(), Bitmap.Config.ARGB_8888);
        // The text is drawn with the real paint at the same fractions as on screen, so it lands
        // where the user placed it.
        mView.drawText(new Canvas(bitmap), mView.paint);
        return bitmap;
    }

    /**
     * Moves the text to the middle of the view and leaves its size unchanged.
     */
    public void centerText() {
        mView.x = 0.5f;
        mView.y = 0.5f;
        mView.invalidate();
    }

    /** Puts the text back where and as large as it started, keeping its words. */
    public void resetText() {
        mView.x = START_X;
        mView.y = START_Y;
        mView.size = START_SIZE;
        mView.invalidate();
    }

    /**
     * A name ending in .ttf is loaded from assets, and any other name is taken as a family name.
     * Bold and italic are then applied on top of it, for example both give BOLD | ITALIC. The new
     * words are shown through the invalidate inside setTypeface.
     */
    public void setTextStyle(TextToolFragment.TextStyle style) {
        mView.text = style.text;
        mView.paint.setColor(style.color);
        Typeface base = style.typeface.endsWith(".ttf")
                ? TypefaceHelper.loadFromAssets(style.typeface, getContext())
                : Typeface.create(style.typeface, Typeface.NORMAL);
        mView.setTypeface(Typeface.create(base, (style.bold ? Typeface.BOLD : 0) | (style.italic ? Typeface.ITALIC : 0)));
    }

    /**
     * Draws the text at its place; the place and size are fractions of the view, so the text
     * keeps them whatever size it is drawn at.
     */
    private class TextOverlayView extends View {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Paint hintPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        final String hint;
        String text = "";
        /**
         * With centre alignment, x is the text's centre and y its baseline, each as a fraction of
         * width and height. size is the text size as a fraction of the width, so 0.1 on a 1000 px
         * wide view gives 100 px.
         */
        float x = START_X, y = START_Y, size = START_SIZE;
        private final GestureDetector gestures;
        private final ScaleGestureDetector pinch;

        TextOverlayView(Context context, String hint) {
            super(context);
            this.hint = hint;
            paint.setTextAlign(Paint.Align.CENTER);
            hintPaint.setTextAlign(Paint.Align.CENTER);
            hintPaint.setColor(0x99808080);
            gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onDown(MotionEvent e) {
                    // Returning true on the down event is what lets the detector go on to report
                    // the tap, long press or scroll that follows.
                    return true;
                }

                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    mListener.onShowKeyboard();
                    return true;
                }

                @Override
                public void onLongPress(MotionEvent e) {
                    mListener.onShowTypefacePicker();
                }

                @Override
                public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                    // A scroll distance is the finger's last move reversed, in pixels, and
                    // dividing by the view's size keeps x and y as fractions. For example, a 50 px
                    // drag to the right on a 500 px wide view adds 0.1 to x.
                    x -= distanceX / getWidth();
                    y -= distanceY / getHeight();
                    invalidate();
                    return true;
                }
            });
            pinch = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                @Override
                public boolean onScale(ScaleGestureDetector detector) {
                    // Each scale factor is relative to the previous event, so multiplying adds up
                    // the whole pinch. For example, two events at 1.1 turn 0.1 into about 0.121.
                    size *= detector.getScaleFactor();
                    invalidate();
                    return true;
                }
            });
        }

        void setTypeface(Typeface typeface) {
            paint.setTypeface(typeface);
            hintPaint.setTypeface(typeface);
            invalidate();
        }

        void drawText(Canvas canvas, Paint textPaint) {
            // The size is set on whichever paint is passed, so the hint, the text and the exported
            // bitmap all scale with the view's width.
            textPaint.setTextSize(size * getWidth());
            canvas.drawText(text.isEmpty() ? hint : text, x * getWidth(), y * getHeight(), textPaint);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // The hint paint is used only while the text is empty, so the hint shows in grey until
            // something is written.
            drawText(canvas, text.isEmpty() ? hintPaint : paint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // The pinch detector sees every event first. An event counts as handled when the
            // gesture detector takes it or a pinch is in progress, which keeps events coming
            // through a two-finger pinch.
            pinch.onTouchEvent(event);
            return gestures.onTouchEvent(event) || pinch.isInProgress();
        }
    }
}
