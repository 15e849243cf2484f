package com.quarero.polaroidfx.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.view.View;

import com.quarero.polaroidfx.BR;
import com.quarero.polaroidfx.R;
import com.quarero.polaroidfx.state.EditState;

/**
 * Binding of activity_editor, as the data binding generator would write it: the selected tool's
 * button shows as selected.
 */
public class EditorBinding extends ViewDataBinding {

    // the tool buttons, in the order of EditState.ToolType
    private final View[] toolButtons;

    private EditState mEditState;
    private long mDirtyFlags = -1;

    public EditorBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 1);
        toolButtons = new View[]{root.findViewById(R.id.editor_tool_film_button),
                root.findViewById(R.id.editor_tool_texture_button), root.findViewById(R.id.editor_tool_filter_button),
                root.findViewById(R.id.editor_tool_adjust_button), root.findViewById(R.id.editor_tool_text_button)};
        setRootTag(root);
        invalidateAll();
    }

    public void setEditState(EditState editState) {
        updateRegistration(0, editState);
        mEditState = editState;
        synchronized (this) {
            mDirtyFlags |= 1;
        }
        notifyPropertyChanged(BR.editState);
        requestRebind();
    }

    public EditState getEditState() {
        return mEditState;
    }

    @Override
    public boolean setVariable(int variableId, Object value) {
        if (variableId == BR.editState) {
            setEditState((EditState) value);
            return true;
        }
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        synchronized (this) {
            mDirtyFlags |= 1;
        }
        return true;
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            mDirtyFlags = -1;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            return mDirtyFlags != 0;
        }
    }

    @Override
    protected void executeBindings() {
        synchronized (this) {
            mDirtyFlags = 0;
        }
        EditState.ToolType selectedTool = mEditState != null ? mEditState.getSelectedTool() : null;
        for (EditState.ToolType tool : EditState.ToolType.values()) {
            toolButtons[tool.ordinal()].setSelected(tool == selectedTool);
        }
    }
}
