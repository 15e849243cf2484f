/*
 * A fragment that edits one shared TextStyle and reports every change to its host, which must
 * implement TextToolListener because onAttach casts the context to it. The bold, italic and colour
 * buttons, the text field and the typeface dialog all change the same mStyle object and then call
 * onTextStyleChanged with it. showKeyboard swaps the tool row for the text field. The keyboard's
 * Done action swaps them back and calls onTextToolReverted. onAttach must run before onCreateView,
 * and the view must exist before showKeyboard or the typeface picker is used.
 */
package com.quarero.polaroidfx.fragments;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.quarero.polaroidfx.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The text tool: the keyboard to write the text, the typeface picker, the style buttons, and
 * centring and resetting the text.
 */
public class TextToolFragment extends Fragment {

    /**
     * The text and how it looks. A typeface is a font file in the app's assets or a system family.
     */
    public static class TextStyle {
        public String text = "";
        public String typeface = "Sandman_Fill.ttf";
        public boolean bold;
        public boolean italic;
        /**
         * This must stay one of COLORS, because the colour button looks up the current colour in
         * that array to find the next one.
         */
        public int color = COLORS[0];
    }

    public interface TextToolListener {
        void onCenterText();

        void onResetText();

        void onTextStyleChanged(TextStyle style);

        void onTextToolReverted();
    }

    private static final int[] COLORS = {Color.BLACK, Color.WHITE, Color.RED, Color.BLUE};
    private static final String[] SYSTEM_TYPEFACES = {"sans-serif", "serif", "monospace"};

    private TextToolListener mListener;
    /**
     * The host receives this same instance on every change rather than a copy, so a host that
     * keeps the reference sees later edits too.
     */
    private final TextStyle mStyle = new TextStyle();
    private View mToolsView;
    private EditText mInput;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement TextToolListener fails here with a ClassCastException.
        mListener = (TextToolListener) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_text_tool, container, false);
        mToolsView = view.findViewById(R.id.text_tools_layout);
        mInput = view.findViewById(R.id.text_input);

        view.findViewById(R.id.text_typeface_button).setOnClickListener(v -> showTypefacePicker());
        view.findViewById(R.id.text_bold_button).setOnClickListener(v -> {
            mStyle.bold = !mStyle.bold;
            v.setSelected(mStyle.bold);
            mListener.onTextStyleChanged(mStyle);
        });
        view.findViewById(R.id.text_italic_button).setOnClickListener(v -> {
            mStyle.italic = !mStyle.italic;
            v.setSelected(mStyle.italic);
            mListener.onTextStyleChanged(mStyle);
        });
        view.findViewById(R.id.text_color_button).setOnClickListener(v -> {
            // This cycles through COLORS in order and wraps around. For example, RED is found at 2
            // and becomes COLORS[3], which is BLUE; BLUE is found at 3 and becomes COLORS[(3 + 1)
            // % 4], which is BLACK.
            int next = 0;
            while (COLORS[next] != mStyle.color) {
                next++;
            }
            mStyle.color = COLORS[(next + 1) % COLORS.length];
            mListener.onTextStyleChanged(mStyle);
        });
        view.findViewById(R.id.text_center_button).setOnClickListener(v -> mListener.onCenterText());
        view.findViewById(R.id.text_reset_button).setOnClickListener(v -> mListener.onResetText());

        mInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // This runs after every edit, so each keystroke sends the whole current text, not
                // just the change.
                mStyle.text = s.toString();
                mListener.onTextStyleChanged(mStyle);
            }
        });
        mInput.setOnEditorActionListener((v, actionId, event) -> {
            // Other editor actions return false, which leaves them to the default handling and
            // keeps the field open.
            if (actionId != EditorInfo.IME_ACTION_DONE) {
                return false;
            }
            revertToTools();
            return true;
        });
        return view;
    }

    /** Shows the text field and the keyboard in place of the tool buttons. */
    public void showKeyboard() {
        // This needs onCreateView to have run first; before that, both views are still null.
        mToolsView.setVisibility(View.GONE);
        mInput.setVisibility(View.VISIBLE);
        mInput.requestFocus();
        inputMethodManager().showSoftInput(mInput, InputMethodManager.SHOW_IMPLICIT);
    }

    private void revertToTools() {
        // The keyboard is hidden through the input's window token while the input is still shown,
        // and only then is the field hidden.
        inputMethodManager().hideSoftInputFromWindow(mInput.getWindowToken(), 0);
        mInput.setVisibility(View.GONE);
        mToolsView.setVisibility(View.VISIBLE);
        mListener.onTextToolReverted();
    }

    private InputMethodManager inputMethodManager() {
        // getContext is only available while the fragment is attached.
        return (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    /** Lists the typefaces that the app has: its font files, then the system families. */
    public void showTypefacePicker() {
        final List<String> typefaces = new ArrayList<>();
        try {
            // This lists the root of the app's assets and keeps only the .ttf files. If listing
            // fails, the dialog offers the system families alone.
            for (String file : getContext().getAssets().list("")) {
                if (file.endsWith(".ttf")) {
                    typefaces.add(file);
                }
            }
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        for (String family : SYSTEM_TYPEFACES) {
            typefaces.add(family);
        }

        new AlertDialog.Builder(getContext())
                .setTitle(R.string.editor_text_typeface)
                .setItems(typefaces.toArray(new String[0]), (dialog, which) -> {
                    // which indexes the same list passed to setItems, so font files come first and
                    // the system families after them.
                    mStyle.typeface = typefaces.get(which);
                    mListener.onTextStyleChanged(mStyle);
                })
                .show();
    }
}
