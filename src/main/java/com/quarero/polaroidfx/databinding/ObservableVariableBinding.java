package com.quarero.polaroidfx.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.Observable;
import android.databinding.ViewDataBinding;
import android.view.View;

/**
 * What the app's bindings share, as the data binding generator would write it for each: one
 * observable variable, and a rebind whenever it or one of its properties changes.
 */
abstract class ObservableVariableBinding<T extends Observable> extends ViewDataBinding {

    private final int mVariableId;
    private T mVariable;
    private boolean mDirty = true;

    ObservableVariableBinding(DataBindingComponent bindingComponent, View root, int variableId) {
        super(bindingComponent, root, 1);
        mVariableId = variableId;
        setRootTag(root);
    }

    void setObservedVariable(T variable) {
        updateRegistration(0, variable);
        mVariable = variable;
        invalidateAll();
        notifyPropertyChanged(mVariableId);
    }

    /** Shows the variable's state in the views; the variable may be null. */
    abstract void bind(T variable);

    @SuppressWarnings("unchecked")
    @Override
    public boolean setVariable(int variableId, Object value) {
        if (variableId != mVariableId) {
            return false;
        }
        setObservedVariable((T) value);
        return true;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        synchronized (this) {
            mDirty = true;
        }
        return true;
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            mDirty = true;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            return mDirty;
        }
    }

    @Override
    protected void executeBindings() {
        synchronized (this) {
            mDirty = false;
        }
        bind(mVariable);
    }
}
