package com.quarero.polaroidfx.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.view.View;

import com.otaliastudios.cameraview.CameraView;
import com.quarero.polaroidfx.BR;
import com.quarero.polaroidfx.R;
import com.quarero.polaroidfx.viewModels.CameraViewModel2;

/**
 * Binding of activity_camera2, as the data binding generator would write it: the flash button
 * shows only where there is a flash, and the flash and grid buttons show as selected while their
 * mode is on.
 */
public class ActivityCamera2Binding extends ViewDataBinding {

    public final CameraView cameraView;
    public final View cameraFlashButton;
    public final View cameraGridButton;

    private CameraViewModel2 mViewModel;
    private long mDirtyFlags = -1;

    public ActivityCamera2Binding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 1);
        cameraView = root.findViewById(R.id.camera_view);
        cameraFlashButton = root.findViewById(R.id.camera_flash_button);
        cameraGridButton = root.findViewById(R.id.camera_grid_button);
        setRootTag(root);
        invalidateAll();
    }

    public void setViewModel(CameraViewModel2 viewModel) {
        updateRegistration(0, viewModel);
        mViewModel = viewModel;
        synchronized (this) {
            mDirtyFlags |= 1;
        }
        notifyPropertyChanged(BR.viewModel);
        requestRebind();
    }

    public CameraViewModel2 getViewModel() {
        return mViewModel;
    }

    @Override
    public boolean setVariable(int variableId, Object value) {
        if (variableId == BR.viewModel) {
            setViewModel((CameraViewModel2) value);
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
        CameraViewModel2 viewModel = mViewModel;
        boolean flashSupported = viewModel != null && viewModel.isFlashSupported();
        cameraFlashButton.setVisibility(flashSupported ? View.VISIBLE : View.GONE);
        cameraFlashButton.setSelected(viewModel != null && viewModel.isFlashEnabled());
        cameraGridButton.setSelected(viewModel != null && viewModel.isGridEnabled());
    }
}
