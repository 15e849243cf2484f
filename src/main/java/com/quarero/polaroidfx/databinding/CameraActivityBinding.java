package com.quarero.polaroidfx.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.view.View;

import com.quarero.polaroidfx.BR;
import com.quarero.polaroidfx.R;
import com.quarero.polaroidfx.camera.CameraSession;

/**
 * Binding of activity_camera, as the data binding generator would write it: the flash and grid
 * buttons show as selected while their mode is on, and the grid overlay shows while the grid is on.
 */
public class CameraActivityBinding extends ViewDataBinding {

    public final View cameraFlashButton;
    public final View cameraGridButton;
    public final View cameraGridView;

    private CameraSession mCameraSession;
    private long mDirtyFlags = -1;

    public CameraActivityBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 1);
        cameraFlashButton = root.findViewById(R.id.camera_flash_button);
        cameraGridButton = root.findViewById(R.id.camera_grid_button);
        cameraGridView = root.findViewById(R.id.camera_grid_view);
        setRootTag(root);
        invalidateAll();
    }

    public void setCameraSession(CameraSession cameraSession) {
        updateRegistration(0, cameraSession);
        mCameraSession = cameraSession;
        synchronized (this) {
            mDirtyFlags |= 1;
        }
        notifyPropertyChanged(BR.cameraSession);
        requestRebind();
    }

    public CameraSession getCameraSession() {
        return mCameraSession;
    }

    @Override
    public boolean setVariable(int variableId, Object value) {
        if (variableId == BR.cameraSession) {
            setCameraSession((CameraSession) value);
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
        CameraSession cameraSession = mCameraSession;
        boolean flashEnabled = cameraSession != null && cameraSession.isFlashEnabled();
        boolean gridEnabled = cameraSession != null && cameraSession.isGridEnabled();
        cameraFlashButton.setSelected(flashEnabled);
        cameraGridButton.setSelected(gridEnabled);
        cameraGridView.setVisibility(gridEnabled ? View.VISIBLE : View.GONE);
    }
}
