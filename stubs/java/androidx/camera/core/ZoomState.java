// Stand-in for androidx.camera (Google's repository only; the camera device is not rebuilt): a camera's zoom.
package androidx.camera.core;

public interface ZoomState {
    float getZoomRatio();
}
