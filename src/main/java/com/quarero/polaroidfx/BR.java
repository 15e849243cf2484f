package com.quarero.polaroidfx;

/**
 * The ids of the bindable properties and binding variables, as the data binding generator would
 * write them.
 */
public class BR {
    public static final int _all = 0;
    public static final int cameraSession = 1;
    public static final int flashEnabled = 2;
    public static final int flashSupported = 3;
    public static final int gridEnabled = 4;
    public static final int viewModel = 5;

    public static final String[] NAMES = {"_all", "cameraSession", "flashEnabled", "flashSupported", "gridEnabled", "viewModel"};
}
