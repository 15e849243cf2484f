package com.quarero.polaroidfx.fragments;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.quarero.polaroidfx.R;

/**
 * A row of choices of which one is marked, for the film, texture and filter tools.
 */
class OptionButtons {

    interface OnPick {
        void onPick(int index);
    }

    /**
     * Adds a button of the given layout for each choice to the row; a tap marks it and tells onPick.
     * @return the row's buttons, for the caller to dress.
     */
    static View[] fill(final ViewGroup row, LayoutInflater inflater, int buttonLayout, int count, int selected, final OnPick onPick) {
        final View[] buttons = new View[count];
        for (int i = 0; i < count; i++) {
            final int index = i;
            buttons[i] = inflater.inflate(buttonLayout, row, false);
            buttons[i].setSelected(i == selected);
            buttons[i].setOnClickListener(v -> {
                for (View button : buttons) {
                    button.setSelected(button == v);
                }
                onPick.onPick(index);
            });
            row.addView(buttons[i]);
        }
        return buttons;
    }

    /** A button with its name for each choice, as fill adds them. */
    static View[] fillNamed(ViewGroup row, LayoutInflater inflater, String[] names, int selected, OnPick onPick) {
        View[] buttons = fill(row, inflater, R.layout.tool_option_button, names.length, selected, onPick);
        for (int i = 0; i < names.length; i++) {
            ((Button) buttons[i]).setText(names[i]);
        }
        return buttons;
    }

    static ViewGroup inflateRow(LayoutInflater inflater, ViewGroup container) {
        return (ViewGroup) inflater.inflate(R.layout.fragment_tool_options, container, false);
    }
}
