// Stand-in for androidx.camera (Google's repository only; the camera device is not rebuilt): video capture from the bound camera; the device writes no frames, so the saved file is empty.
package androidx.camera.core;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Executor;

public class VideoCapture extends UseCase {
    public static final int ERROR_FILE_IO = 1;
    public static final int ERROR_INVALID_CAMERA = 5;

    private Executor executor;
    private OnVideoSavedCallback callback;

    public void startRecording(OutputFileOptions options, Executor executor, OnVideoSavedCallback callback) {
        if (getCamera() == null) {
            executor.execute(() -> callback.onError(ERROR_INVALID_CAMERA, "Not bound to a Camera", null));
            return;
        }
        try {
            options.file.createNewFile();
        } catch (IOException e) {
            executor.execute(() -> callback.onError(ERROR_FILE_IO, e.getMessage(), e));
            return;
        }
        this.executor = executor;
        this.callback = callback;
    }

    public void stopRecording() {
        if (callback == null) return;
        OnVideoSavedCallback saved = callback;
        callback = null;
        executor.execute(() -> saved.onVideoSaved(new OutputFileResults()));
    }

    public interface OnVideoSavedCallback {
        void onVideoSaved(OutputFileResults outputFileResults);

        void onError(int videoCaptureError, String message, Throwable cause);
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
         * The frame rate is ignored in this stub; CameraX's builder stores it in the use case's
         * configuration.
         */
        public Builder setVideoFrameRate(int videoFrameRate) {
            return this;
        }

        /**
         * The bit rate is ignored in this stub as well, unlike CameraX, which keeps it for the
         * encoder.
         */
        public Builder setBitRate(int bitRate) {
            return this;
        }

        public VideoCapture build() {
            return new VideoCapture();
        }
    }
}
