package com.elrezo.beforeafter;

import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;

/**
 * Holds the one open camera of the app and the facts of the device's cameras.
 */
public enum CameraContainer {
    INSTANCE;

    private Camera camera;

    /**
     * Opens the camera with this id, releasing the one held before.
     */
    public synchronized Camera open(int cameraId) {
        // Releasing first keeps at most one camera open; if Camera.open then throws, none is held.
        release();
        camera = Camera.open(cameraId);
        return camera;
    }

    public synchronized void release() {
        if (camera != null) {
            camera.release();
            camera = null;
        }
    }

    public int getNumberOfCameras() {
        return Camera.getNumberOfCameras();
    }

    /**
     * The info of each camera, indexed by camera id.
     */
    public CameraInfo[] getCameraInfo() {
        // Queried afresh on every call, with one new CameraInfo per camera id.
        CameraInfo[] infos = new CameraInfo[getNumberOfCameras()];
        for (int i = 0; i < infos.length; i++) {
            infos[i] = new CameraInfo();
            Camera.getCameraInfo(i, infos[i]);
        }
        return infos;
    }

    public int getFrontCameraId() {
        return getCameraId(CameraInfo.CAMERA_FACING_FRONT);
    }

    public int getBackCameraId() {
        return getCameraId(CameraInfo.CAMERA_FACING_BACK);
    }

    /**
     * The first camera facing that way, or -1 when there is none.
     */
    private int getCameraId(int facing) {
        CameraInfo[] infos = getCameraInfo();
        for (int i = 0; i < infos.length; i++) {
            if (infos[i].facing == facing) {
                return i;
            }
        }
        return -1;
    }
}
