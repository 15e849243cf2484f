/*
 * Turns a layout id into the binding for that layout, and a root view's tag into the layout id,
 * for three data-bound layouts. Any other id or tag gives null or 0. Variable ids turn into their
 * names through BR.NAMES.
 */
package android.databinding;

import android.view.View;

import com.quarero.polaroidfx.BR;
import com.quarero.polaroidfx.R;
import com.quarero.polaroidfx.databinding.ActivityCamera2Binding;
import com.quarero.polaroidfx.databinding.CameraActivityBinding;
import com.quarero.polaroidfx.databinding.EditorBinding;

/**
 * Maps the app's data-bound layouts to their bindings, as the data binding generator would write it.
 */
class DataBinderMapper {
    static final int TARGET_MIN_SDK = 21;

    public DataBinderMapper() {
    }

    /**
     * Each case wraps the view that is already inflated. A layout outside the three falls through
     * to null.
     */
    public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view, int layoutId) {
        switch (layoutId) {
            case R.layout.activity_camera:
                return new CameraActivityBinding(bindingComponent, view);
            case R.layout.activity_camera2:
                return new ActivityCamera2Binding(bindingComponent, view);
            case R.layout.activity_editor:
                return new EditorBinding(bindingComponent, view);
        }
        return null;
    }

    /**
     * None of the layouts binds several root views, so the answer is always null.
     */
    ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] views, int layoutId) {
        return null;
    }

    /**
     * The tag is the layout's name plus the root's index, as set on the root. For example
     * "layout/activity_camera2_0" gives R.layout.activity_camera2, and null or an unknown tag
     * gives 0.
     */
    int getLayoutId(String tag) {
        if (tag == null) {
            return 0;
        }
        switch (tag) {
            case "layout/activity_camera_0":
                return R.layout.activity_camera;
            case "layout/activity_camera2_0":
                return R.layout.activity_camera2;
            case "layout/activity_editor_0":
                return R.layout.activity_editor;
        }
        return 0;
    }

    /**
     * The range check turns an unknown id into null instead of an exception. For example, 3 gives
     * "flashEnabled" and 8 gives null.
     */
    String convertBrIdToString(int id) {
        return id >= 0 && id < BR.NAMES.length ? BR.NAMES[id] : null;
    }
}
