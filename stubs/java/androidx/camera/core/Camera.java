// Stand-in for androidx.camera (Google's repository only; the camera device is not rebuilt): a bound camera.
package androidx.camera.core;

public interface Camera {
    CameraControl getCameraControl();

    CameraInfo getCameraInfo();
}
