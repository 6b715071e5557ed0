package com.melvovio.app.views.zxing;

import android.hardware.Camera;
import android.support.annotation.Nullable;

public class CameraUtils {

    /**
     * Opens the first back-facing camera. The caller owns it and must release it. Null when no
     * camera can be opened (none, or in use).
     */
    @Nullable
    public static Camera getCameraInstance() {
        return getCameraInstance(-1);
    }

    /**
     * Opens the camera with this id, or the first back-facing one for -1.
     */
    @Nullable
    public static Camera getCameraInstance(int cameraId) {
        try {
            return cameraId < 0 ? Camera.open() : Camera.open(cameraId);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        }
    }
}
