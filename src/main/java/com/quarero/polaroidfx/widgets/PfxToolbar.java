/*
 * Extends the support Toolbar and drives views that it looks up by id among its descendants: a
 * title text, a logo, a back button and a right-hand button. Each layout pass sets the title's
 * font from an asset file, and the public methods switch between the logo and the title text or
 * show and adjust the buttons. If any of these views is missing from the layout, its lookup
 * returns null and the call that uses it throws.
 */
package com.quarero.polaroidfx.widgets;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quarero.polaroidfx.R;
import com.quarero.polaroidfx.helpers.TypefaceHelper;

public class PfxToolbar extends Toolbar {

    public PfxToolbar(Context context) {
        super(context);
    }

    public PfxToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PfxToolbar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // The font is set again on every layout pass, so the title keeps it even if the title view
        // changes after construction.
        super.onLayout(changed, left, top, right, bottom);

        // set custom font
        applyTitleFont();
    }

    private void applyTitleFont() {
        Typeface typeface = TypefaceHelper.loadFromAssets("Sandman_Fill.ttf", getContext());
        TextView textView = findViewById(R.id.toolbar_title);
        textView.setTypeface(typeface);
    }

    public void showTitleText(int resId) {
        ImageView logoView = findViewById(R.id.toolbar_logo);
        TextView titleView = findViewById(R.id.toolbar_title);

        // Showing the title hides the logo, so only one of the two is visible after this call.
        logoView.setVisibility(GONE);
        titleView.setVisibility(VISIBLE);
        titleView.setText(resId);
    }

    public void showBackButton() {
        ImageButton backIconBtn = findViewById(R.id.toolbar_back_button);
        backIconBtn.setVisibility(View.VISIBLE);
    }

    public void showCloseButton() {
        // The close button is the same view as the back button, with its icon swapped.
        ImageButton backIconBtn = findViewById(R.id.toolbar_back_button);
        backIconBtn.setImageResource(R.drawable.ic_camera_close);
        backIconBtn.setVisibility(View.VISIBLE);

        // The cast works only while the button's parent is a LinearLayout, and the new 10-pixel
        // left margin is written straight into its existing layout params.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) backIconBtn.getLayoutParams();
        layoutParams.leftMargin = 10;
    }

    public void setRightButtonIcon(int resId) {
        ImageButton rightIconBtn = findViewById(R.id.toolbar_right_button);
        rightIconBtn.setVisibility(VISIBLE);

        // A resId of 0 still makes the button visible but leaves its current icon unchanged.
        if (resId != 0)
            rightIconBtn.setImageResource(resId);
    }
}
