/*
 * A fragment that shows one row of option buttons, named from the editor_textures string array,
 * with the button for the texture index in its arguments marked. A pressed button's value goes to
 * the host's onFrameColorChanged. The host must implement TextureListener, and the fragment must
 * be made through newInstance so that its arguments exist.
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
 * The texture tool: one button per frame texture, the current one marked.
 */
public class TextureToolFragment extends Fragment {

    public interface TextureListener {
        void onFrameColorChanged(int color);
    }

    private static final String TEXTURE_KEY = "texture";

    private TextureListener mListener;

    /**
     * The texture goes into the arguments Bundle, which onCreateView reads. A fragment made with
     * the plain constructor has no arguments there.
     */
    public static TextureToolFragment newInstance(int texture) {
        TextureToolFragment fragment = new TextureToolFragment();
        Bundle args = new Bundle();
        args.putInt(TEXTURE_KEY, texture);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement TextureListener fails here with a ClassCastException.
        mListener = (TextureListener) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup row = OptionButtons.inflateRow(inflater, container);
        String[] names = getResources().getStringArray(R.array.editor_textures);
        OptionButtons.fillNamed(row, inflater, names, getArguments().getInt(TEXTURE_KEY),
                texture -> mListener.onFrameColorChanged(texture));
        return row;
    }
}
