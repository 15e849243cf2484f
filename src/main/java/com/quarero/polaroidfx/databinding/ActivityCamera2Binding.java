package com.quarero.polaroidfx.databinding;

import android.databinding.DataBindingComponent;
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
public class ActivityCamera2Binding extends ObservableVariableBinding<CameraViewModel2> {

    public final CameraView cameraView;
    private final View cameraFlashButton;
    private final View cameraGridButton;

    public ActivityCamera2Binding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, BR.viewModel);
        cameraView = root.findViewById(R.id.camera_view);
        cameraFlashButton = root.findViewById(R.id.camera_flash_button);
        cameraGridButton = root.findViewById(R.id.camera_grid_button);
        invalidateAll();
    }

    public void setViewModel(CameraViewModel2 viewModel) {
        setObservedVariable(viewModel);
    }

    @Override
    void bind(CameraViewModel2 viewModel) {
        boolean flashSupported = viewModel != null && viewModel.isFlashSupported();
        cameraFlashButton.setVisibility(flashSupported ? View.VISIBLE : View.GONE);
        cameraFlashButton.setSelected(viewModel != null && viewModel.isFlashEnabled());
        cameraGridButton.setSelected(viewModel != null && viewModel.isGridEnabled());
    }
}
