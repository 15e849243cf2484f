package com.quarero.polaroidfx.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.quarero.polaroidfx.EditorActivity;
import com.quarero.polaroidfx.PreviewHistory;
import com.quarero.polaroidfx.R;
import com.quarero.polaroidfx.helpers.App;
import com.quarero.polaroidfx.helpers.ImageHelper;
import com.quarero.polaroidfx.state.EditState;

/**
 * The filter tool: one choice per filter of the film, each shown as a small preview of the photo
 * through the filter's LUT. A pick shows the photo's preview through it.
 */
public class FilterToolFragment extends Fragment {

    public interface FilterListener {
        void onFilterPreview(Bitmap previewBitmap, int filterIdx);
    }

    private static final String FILM_KEY = "film";
    // the height of a filter's small preview, in pixels
    private static final int THUMBNAIL_HEIGHT = 96;

    private FilterListener mListener;

    public static FilterToolFragment newInstance(int film) {
        FilterToolFragment fragment = new FilterToolFragment();
        Bundle args = new Bundle();
        args.putInt(FILM_KEY, film);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mListener = (FilterListener) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup row = OptionButtons.inflateRow(inflater, container);
        final PreviewHistory history = ((EditorActivity) getActivity()).mHistory;
        // the photo's preview before any filter
        final Bitmap source = history.getLast();
        if (source == null) {
            // restored before the photo is loaded again: the editor opens the tool anew once it is
            return row;
        }
        final Bitmap[] luts = new Bitmap[EditState.FILTER_COUNT];
        for (int i = 0; i < luts.length; i++) {
            luts[i] = App.loadBitmap(String.format("editor_lut_%02d_%02d", getArguments().getInt(FILM_KEY) + 1, i + 1));
        }

        View[] buttons = OptionButtons.fill(row, inflater, R.layout.tool_filter_button, luts.length, -1, filter -> {
            Bitmap preview = source.copy(Bitmap.Config.ARGB_8888, true);
            ImageHelper.applyLut(preview, luts[filter], true);
            mListener.onFilterPreview(preview, filter);
            history.addFiltered(preview);
        });
        int width = Math.max(1, source.getWidth() * THUMBNAIL_HEIGHT / source.getHeight());
        for (int i = 0; i < luts.length; i++) {
            Bitmap thumbnail = Bitmap.createScaledBitmap(source, width, THUMBNAIL_HEIGHT, true).copy(Bitmap.Config.ARGB_8888, true);
            ImageHelper.applyLut(thumbnail, luts[i], true);
            ((ImageButton) buttons[i]).setImageBitmap(thumbnail);
        }
        return row;
    }
}
