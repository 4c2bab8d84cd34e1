// Stand-in for androidx.camera (Google's repository only; the camera device is not rebuilt): a captured image, held until closed.
package androidx.camera.core;

import java.nio.ByteBuffer;

public interface ImageProxy extends AutoCloseable {
    /** Gives the image's buffer back to the camera. */
    @Override
    void close();

    PlaneProxy[] getPlanes();

    ImageInfo getImageInfo();

    interface PlaneProxy {
        ByteBuffer getBuffer();
    }
}
