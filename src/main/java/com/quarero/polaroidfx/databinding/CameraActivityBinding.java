package com.quarero.polaroidfx.databinding;

import android.databinding.DataBindingComponent;
import android.view.View;

import com.quarero.polaroidfx.BR;
import com.quarero.polaroidfx.R;
import com.quarero.polaroidfx.camera.CameraSession;

/**
 * Binding of activity_camera, as the data binding generator would write it: the flash and grid
 * buttons show as selected while their mode is on, and the grid overlay shows while the grid is on.
 */
public class CameraActivityBinding extends ObservableVariableBinding<CameraSession> {

    private final View cameraFlashButton;
    private final View cameraGridButton;
    private final View cameraGridView;

    public CameraActivityBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, BR.cameraSession);
        cameraFlashButton = root.findViewById(R.id.camera_flash_button);
        cameraGridButton = root.findViewById(R.id.camera_grid_button);
        cameraGridView = root.findViewById(R.id.camera_grid_view);
        invalidateAll();
    }

    public void setCameraSession(CameraSession cameraSession) {
        setObservedVariable(cameraSession);
    }

    @Override
    void bind(CameraSession cameraSession) {
        boolean flashEnabled = cameraSession != null && cameraSession.isFlashEnabled();
        boolean gridEnabled = cameraSession != null && cameraSession.isGridEnabled();
        cameraFlashButton.setSelected(flashEnabled);
        cameraGridButton.setSelected(gridEnabled);
        cameraGridView.setVisibility(gridEnabled ? View.VISIBLE : View.GONE);
    }
}
