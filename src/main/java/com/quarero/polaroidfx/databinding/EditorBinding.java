package com.quarero.polaroidfx.databinding;

import android.databinding.DataBindingComponent;
import android.view.View;

import com.quarero.polaroidfx.BR;
import com.quarero.polaroidfx.R;
import com.quarero.polaroidfx.state.EditState;

/**
 * Binding of activity_editor, as the data binding generator would write it: the selected tool's
 * button shows as selected.
 */
public class EditorBinding extends ObservableVariableBinding<EditState> {

    // the tool buttons, in the order of EditState.ToolType
    private final View[] toolButtons;

    public EditorBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, BR.editState);
        toolButtons = new View[]{root.findViewById(R.id.editor_tool_film_button),
                root.findViewById(R.id.editor_tool_texture_button), root.findViewById(R.id.editor_tool_filter_button),
                root.findViewById(R.id.editor_tool_adjust_button), root.findViewById(R.id.editor_tool_text_button)};
        invalidateAll();
    }

    public void setEditState(EditState editState) {
        setObservedVariable(editState);
    }

    @Override
    void bind(EditState editState) {
        EditState.ToolType selectedTool = editState != null ? editState.getSelectedTool() : null;
        for (EditState.ToolType tool : EditState.ToolType.values()) {
            toolButtons[tool.ordinal()].setSelected(tool == selectedTool);
        }
    }
}
