package com.otaliastudios.cameraview;

import com.otaliastudios.cameraview.controls.Facing;
import com.otaliastudios.cameraview.controls.PictureFormat;
import com.otaliastudios.cameraview.size.Size;

/**
 * Hands a CameraView's listeners a taken picture, as its engine does once the device has taken
 * one: under Robolectric the GL preview never binds, so the engine never reaches the device.
 */
public class PictureDelivery {

    public static void deliver(CameraView cameraView, byte[] jpeg) {
        PictureResult.Stub stub = new PictureResult.Stub();
        stub.data = jpeg;
        stub.size = new Size(64, 48);
        stub.facing = Facing.BACK;
        stub.format = PictureFormat.JPEG;
        PictureResult result = new PictureResult(stub);
        for (CameraListener listener : cameraView.mListeners) {
            listener.onPictureTaken(result);
        }
    }
}
