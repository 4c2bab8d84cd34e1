// Stand-in for androidx.camera (Google's repository only; the camera device is not rebuilt): still capture from the bound camera, as a JPEG of the camera's picture, into a few image buffers.
package androidx.camera.core;

import androidx.camera.core.impl.CameraInternal;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.concurrent.Executor;

public class ImageCapture extends UseCase {
    public static final int CAPTURE_MODE_MINIMIZE_LATENCY = 1;
    public static final int ERROR_FILE_IO = 1;
    public static final int ERROR_INVALID_CAMERA = 4;

    /** The camera's image buffers: a capture waits while the app holds this many images unclosed. */
    private static final int MAX_IMAGES = 2;
    private final ArrayDeque<Runnable> waiting = new ArrayDeque<>();
    private int heldImages;

    public void takePicture(Executor executor, OnImageCapturedCallback callback) {
        CameraInternal camera = getCamera();
        if (camera == null) {
            executor.execute(() -> callback.onError(new ImageCaptureException(ERROR_INVALID_CAMERA, "Not bound to a valid Camera", null)));
            return;
        }
        Runnable capture = () -> {
            heldImages++;
            ByteBuffer buffer = ByteBuffer.wrap(camera.captureJpeg());
            ImageInfo info = camera::getSensorRotationDegrees;
            executor.execute(() -> callback.onCaptureSuccess(new ImageProxy() {
                private boolean closed;

                @Override
                public void close() {
                    if (closed) return;
                    closed = true;
                    heldImages--;
                    Runnable next = waiting.poll();
                    if (next != null) next.run();
                }

                @Override
                public PlaneProxy[] getPlanes() {
                    return new PlaneProxy[]{() -> buffer};
                }

                @Override
                public ImageInfo getImageInfo() {
                    return info;
                }
            }));
        };
        if (heldImages < MAX_IMAGES) capture.run();
        else waiting.add(capture);
    }

    public void takePicture(OutputFileOptions options, Executor executor, OnImageSavedCallback callback) {
        CameraInternal camera = getCamera();
        executor.execute(() -> {
            if (camera == null) {
                callback.onError(new ImageCaptureException(ERROR_INVALID_CAMERA, "Not bound to a valid Camera", null));
                return;
            }
            // Writes the camera's JPEG bytes as they come, unlike CameraX, which also records the
            // image's rotation in the saved file's Exif data.
            try (FileOutputStream out = new FileOutputStream(options.file)) {
                out.write(camera.captureJpeg());
            } catch (IOException e) {
                callback.onError(new ImageCaptureException(ERROR_FILE_IO, e.getMessage(), e));
                return;
            }
            callback.onImageSaved(new OutputFileResults());
        });
    }

    public abstract static class OnImageCapturedCallback {
        public void onCaptureSuccess(ImageProxy image) {
        }

        public void onError(ImageCaptureException exception) {
        }
    }

    public interface OnImageSavedCallback {
        void onImageSaved(OutputFileResults outputFileResults);

        void onError(ImageCaptureException exception);
    }

    public static class OutputFileResults {
    }

    public static class OutputFileOptions {
        final File file;

        OutputFileOptions(File file) {
            this.file = file;
        }

        public static class Builder {
            private final File file;

            public Builder(File file) {
                this.file = file;
            }

            public OutputFileOptions build() {
                return new OutputFileOptions(file);
            }
        }
    }

    public static class Builder {
        /**
         * The capture mode is ignored in this stub, unlike CameraX, whose builder applies it to
         * the ImageCapture it builds.
         */
        public Builder setCaptureMode(int captureMode) {
            return this;
        }

        public ImageCapture build() {
            return new ImageCapture();
        }
    }
}
