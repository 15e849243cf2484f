/*
 * Builds the film tool's row with one named button per entry of editor_films. The film passed to
 * newInstance starts marked, and each tap reports its index to the host, which must implement
 * FilmListener.
 */
package com.quarero.polaroidfx.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quarero.polaroidfx.R;

/**
 * The film tool: one button per film, the current one marked.
 */
public class FilmToolFragment extends Fragment {

    public interface FilmListener {
        void onFilmTypeChanged(int filmType);
    }

    private static final String FILM_KEY = "film";

    private FilmListener mListener;

    /**
     * The film is stored in the arguments and read back in onCreateView, so the marking is rebuilt
     * whenever the view is.
     */
    public static FilmToolFragment newInstance(int film) {
        FilmToolFragment fragment = new FilmToolFragment();
        Bundle args = new Bundle();
        args.putInt(FILM_KEY, film);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mListener = (FilmListener) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup row = OptionButtons.inflateRow(inflater, container);
        String[] names = getResources().getStringArray(R.array.editor_films);
        // The film number is used as the button index, so films must follow the order of
        // editor_films.
        OptionButtons.fillNamed(row, inflater, names, getArguments().getInt(FILM_KEY), film -> mListener.onFilmTypeChanged(film));
        return row;
    }
}
