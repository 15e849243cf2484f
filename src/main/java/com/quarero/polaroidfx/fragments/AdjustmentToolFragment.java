/*
 * Builds the adjust tool's row: one named button per adjustment, taken from editor_adjustments,
 * then reset and rotate buttons. Each tap goes to the host activity, which must implement
 * AdjustmentListener because onAttach casts to it. The adjustment buttons are kept so
 * clearSelection can unmark them later.
 */
package com.quarero.polaroidfx.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.quarero.polaroidfx.R;

/**
 * The adjust tool: brightness, contrast and saturation each open a slider; reset drops the
 * adjustments; rotate turns the photo.
 */
public class AdjustmentToolFragment extends Fragment {

    /**
     * The order must match editor_adjustments, because both a button's index and the slider's
     * title are looked up by ordinal.
     */
    public enum AdjustmentChange {
        BRIGHTNESS, CONTRAST, SATURATION
    }

    public interface AdjustmentListener {
        void onAdjustmentSelected(AdjustmentChange adjustmentType);

        void onAdjustmentsReset();

        void onRotate();
    }

    private AdjustmentListener mListener;
    private View[] mChangeButtons;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement AdjustmentListener fails here with a ClassCastException.
        mListener = (AdjustmentListener) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Passing -1 as the selected index marks no adjustment at first, since no button index
        // equals it.
        ViewGroup row = OptionButtons.inflateRow(inflater, container);
        // the buttons follow the order of AdjustmentChange
        mChangeButtons = OptionButtons.fillNamed(row, inflater, getResources().getStringArray(R.array.editor_adjustments), -1,
                change -> mListener.onAdjustmentSelected(AdjustmentChange.values()[change]));
        // Reset and rotate sit outside the marked choices, so tapping them leaves the adjustment
        // marking as it was.
        addButton(inflater, row, R.string.editor_adjust_reset).setOnClickListener(v -> mListener.onAdjustmentsReset());
        addButton(inflater, row, R.string.editor_adjust_rotate).setOnClickListener(v -> mListener.onRotate());
        return row;
    }

    private static View addButton(LayoutInflater inflater, ViewGroup row, int text) {
        Button button = (Button) inflater.inflate(R.layout.tool_option_button, row, false);
        button.setText(text);
        row.addView(button);
        return button;
    }

    /** Unmarks the adjustment whose slider was open. */
    public void clearSelection() {
        // This needs onCreateView to have run first, since mChangeButtons is filled there.
        for (View button : mChangeButtons) {
            button.setSelected(false);
        }
    }
}
