// Stand-in for androidx.camera (Google's repository only; the camera device is not rebuilt): a use case, bound to at most one camera.
package androidx.camera.core;

import androidx.camera.core.impl.CameraInternal;

public abstract class UseCase {
    private CameraInternal camera;

    public CameraInternal getCamera() {
        return camera;
    }

    public void bindToCamera(CameraInternal camera) {
        this.camera = camera;
    }
}
