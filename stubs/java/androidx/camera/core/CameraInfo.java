// Stand-in for androidx.camera (Google's repository only; the camera device is not rebuilt): what a camera reports.
package androidx.camera.core;

import androidx.lifecycle.LiveData;

public interface CameraInfo {
    LiveData<ZoomState> getZoomState();

    LiveData<Integer> getTorchState();
}
