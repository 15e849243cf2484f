package com.quarero.polaroidfx;

/**
 * The ids of the bindable properties and binding variables, as the data binding generator would
 * write them.
 */
public class BR {
    public static final int _all = 0;
    public static final int cameraSession = 1;
    public static final int editState = 2;
    public static final int flashEnabled = 3;
    public static final int flashSupported = 4;
    public static final int gridEnabled = 5;
    public static final int selectedTool = 6;
    public static final int viewModel = 7;

    public static final String[] NAMES = {"_all", "cameraSession", "editState", "flashEnabled", "flashSupported",
            "gridEnabled", "selectedTool", "viewModel"};
}
