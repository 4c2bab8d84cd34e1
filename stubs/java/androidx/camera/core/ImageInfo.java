// Stand-in for androidx.camera (Google's repository only; the camera device is not rebuilt): what a captured image reports.
package androidx.camera.core;

public interface ImageInfo {
    int getRotationDegrees();
}
