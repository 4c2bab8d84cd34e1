// Stand-in for androidx.camera (Google's repository only; the camera device is not rebuilt): the controls of a bound camera.
package androidx.camera.core;

import com.google.common.util.concurrent.ListenableFuture;

public interface CameraControl {
    ListenableFuture<Void> setZoomRatio(float ratio);

    ListenableFuture<Void> enableTorch(boolean torch);
}
