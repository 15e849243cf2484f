/*
 * Shows a slider for one adjustment and holds the working brightness, saturation and contrast,
 * seeded from the arguments. Each move by the user writes the slider value into the matching
 * field. It then rebuilds a preview from the history's last preview, using the filtered one when a
 * filter was picked, and hands the preview to the host. OK sends all three values to the host,
 * which must implement OverlayListener. setAdjustmentChange switches to another adjustment and
 * keeps the values already set.
 */
package com.quarero.polaroidfx.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.quarero.polaroidfx.EditorActivity;
import com.quarero.polaroidfx.R;
import com.quarero.polaroidfx.fragments.AdjustmentToolFragment.AdjustmentChange;
import com.quarero.polaroidfx.model.filters.NativeImageProcessor.NativeImageProcessor;
import com.quarero.polaroidfx.state.EditState;

/**
 * The slider of one adjustment over the photo. Moving it updates the preview; OK submits the
 * brightness, saturation and contrast.
 */
public class OverlayFragment extends Fragment implements SeekBar.OnSeekBarChangeListener {

    public interface OverlayListener {
        void onAdjustmentsSubmitted(int brightness, float saturation, float contrast);

        void onPreviewUpdated(Bitmap bitmap);
    }

    // a slider runs from 0 to 2 * HALF; HALF is the neutral value
    private static final int HALF = 100;

    private OverlayListener mListener;
    private AdjustmentChange mChange;
    private int mBrightness;
    private float mSaturation;
    private float mContrast;
    private TextView mTitleView;
    private SeekBar mSeekBar;

    /**
     * A filterIndex of -1 means no filter was picked, so the preview is built from the unfiltered
     * history entry.
     */
    public static OverlayFragment newInstance(EditState.AdjustmentValues values, AdjustmentChange change) {
        OverlayFragment fragment = new OverlayFragment();
        Bundle args = new Bundle();
        args.putInt("brightness", values.brightness);
        args.putFloat("saturation", values.saturation);
        args.putFloat("contrast", values.contrast);
        args.putSerializable("change", change);
        args.putBoolean("filtered", values.filterIndex != -1);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mListener = (OverlayListener) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_overlay, container, false);
        mTitleView = view.findViewById(R.id.overlay_title);
        mSeekBar = view.findViewById(R.id.overlay_seek_bar);
        // Brightness maps the range 0 to 200 onto -100 to 100, as progress minus HALF. Contrast
        // and saturation map it onto 0 to 2, as progress divided by HALF.
        mSeekBar.setMax(2 * HALF);
        view.findViewById(R.id.overlay_ok_button).setOnClickListener(v ->
                mListener.onAdjustmentsSubmitted(mBrightness, mSaturation, mContrast));

        Bundle args = getArguments();
        mBrightness = args.getInt("brightness");
        mSaturation = args.getFloat("saturation");
        mContrast = args.getFloat("contrast");
        // The three values must be read before the slider is placed on one of them. setProgress
        // here is not a user change, so opening builds no preview.
        setAdjustmentChange((AdjustmentChange) args.getSerializable("change"));
        mSeekBar.setOnSeekBarChangeListener(this);
        return view;
    }

    /** Shows the slider of another adjustment, at its current value. */
    public void setAdjustmentChange(AdjustmentChange change) {
        mChange = change;
        // The title is looked up by ordinal in editor_adjustments. This needs onCreateView to have
        // set the title and slider views. For example, contrast 1.25 places the slider at 125, and
        // brightness -30 places it at 70.
        mTitleView.setText(getResources().getStringArray(R.array.editor_adjustments)[change.ordinal()]);
        switch (change) {
            case BRIGHTNESS:
                mSeekBar.setProgress(mBrightness + HALF);
                break;
            case CONTRAST:
                mSeekBar.setProgress(Math.round(mContrast * HALF));
                break;
            case SATURATION:
                mSeekBar.setProgress(Math.round(mSaturation * HALF));
                break;
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Changes made through setProgress arrive with fromUser false and are skipped, so only
        // touches rebuild the preview.
        if (!fromUser) {
            return;
        }
        switch (mChange) {
            case BRIGHTNESS:
                // For example, progress 130 gives brightness 30, and progress 50 gives contrast or
                // saturation 0.5.
                mBrightness = progress - HALF;
                break;
            case CONTRAST:
                mContrast = (float) progress / HALF;
                break;
            case SATURATION:
                mSaturation = (float) progress / HALF;
                break;
        }
        // the preview is rebuilt from the one made before any adjustment, with the picked filter
        Bitmap preview = ((EditorActivity) getActivity()).mHistory.getLast(getArguments().getBoolean("filtered")).copy(Bitmap.Config.ARGB_8888, true);
        // doBSC works on the mutable copy, not on the history's bitmap. All three values go in
        // every time, so a change made earlier on another adjustment stays in the preview.
        NativeImageProcessor.doBSC(preview, mBrightness, mSaturation, mContrast);
        mListener.onPreviewUpdated(preview);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
