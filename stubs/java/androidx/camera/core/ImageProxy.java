// Stand-in for androidx.camera (Google's repository only; the camera device is not rebuilt): a captured image.
package androidx.camera.core;

import java.nio.ByteBuffer;

public interface ImageProxy {
    PlaneProxy[] getPlanes();

    ImageInfo getImageInfo();

    interface PlaneProxy {
        ByteBuffer getBuffer();
    }
}
