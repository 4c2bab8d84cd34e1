/*
 * Runs CameraX through one shared instance. Preview, still capture and video capture are built
 * once and bound together to an activity's lifecycle for the chosen lens, with the preview drawn
 * in a PreviewView. A photo is captured in memory and written to a JPEG named by milliseconds in
 * the cache directory. When its rotation is not zero it is decoded, rotated and saved again over
 * the same file; the callback then gets the path, or null on failure. Zoom and torch act on the
 * camera from the last bind and report false until startPreview has succeeded.
 */
package com.brivotro.uniapp.plugin.recorder;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.ImageInfo;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.Preview;
import androidx.camera.core.VideoCapture;
import androidx.camera.core.impl.utils.executor.CameraXExecutors;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.lifecycle.LifecycleOwner;

import com.google.common.util.concurrent.ListenableFuture;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.concurrent.ExecutionException;

public class CameraXProvider {
    /**
     * Set by startPreview from the bind result; zoom and torch depend on it, and destroy clears
     * it.
     */
    private Camera camera;
    private ImageCapture imageCapture;
    private VideoCapture videoCapture;
    private Preview preview;

    public static CameraXProvider provider;
    private boolean flashLightState = false;

    private CameraXProvider() {
        init();
    }

    public static synchronized CameraXProvider getInstance() {
        if (provider == null) {
            provider = new CameraXProvider();
        }
        return provider;
    }

    /**
     * The same three use case objects are reused across binds, so each startPreview rebinds them
     * instead of building new ones.
     */
    private void init() {
        preview = new Preview.Builder().build();
        imageCapture = new ImageCapture.Builder().setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY).build();
        // Video is requested at 24 frames per second and a bit rate of 3 * 1024 * 768 = 2,359,296
        // bits per second.
        videoCapture = new VideoCapture.Builder().setVideoFrameRate(24).setBitRate(3 * 1024 * 768).build();
    }

    public boolean startPreview(Activity context, CAMERA_FACING camera_facing, PreviewView previewView) {
        if (preview == null || imageCapture == null || videoCapture == null) init();
        ListenableFuture<ProcessCameraProvider> cameraProviderListenableFuture = ProcessCameraProvider.getInstance(context);
        ProcessCameraProvider processCameraProvider = null;
        try {
            // get blocks the calling thread until the camera provider is ready; failures leave it
            // null and the method returns false.
            processCameraProvider = cameraProviderListenableFuture.get();
        } catch (ExecutionException | InterruptedException e) {
            e.printStackTrace();
        }
        if (processCameraProvider == null) return false;
        // Everything is unbound first, so these use cases are never bound twice when switching
        // lenses.
        processCameraProvider.unbindAll();
        CameraSelector cameraSelector = new CameraSelector.Builder().requireLensFacing(camera_facing == CAMERA_FACING.BACK ? CameraSelector.LENS_FACING_BACK : CameraSelector.LENS_FACING_FRONT).build();
        // The activity must be a LifecycleOwner or the cast throws; the camera then opens and
        // closes with that lifecycle.
        camera = processCameraProvider.bindToLifecycle((LifecycleOwner) context, cameraSelector, preview, imageCapture, videoCapture);
        preview.setSurfaceProvider(previewView.getSurfaceProvider());
        return true;
    }

    public void takePicture(Context context, CaptureCallback callback) {
        // The file is named by the current milliseconds, so two captures in the same millisecond
        // share a name.
        File file = new File(context.getCacheDir(), System.currentTimeMillis() + ".jpeg");
        imageCapture.takePicture(CameraXExecutors.mainThreadExecutor(), new ImageCapture.OnImageCapturedCallback() {
            @Override
            public void onCaptureSuccess(@NonNull ImageProxy image) {
                ImageProxy.PlaneProxy[] planes = image.getPlanes();
                if (planes.length < 1) {
                    image.close();
                    if (callback != null) callback.onCaptured(null);
                    return;
                }
                // The first plane's buffer holds the encoded JPEG, written to the file unchanged.
                ByteBuffer buffer = planes[0].getBuffer();
                try (FileOutputStream fos = new FileOutputStream(file); FileChannel fileChannel = fos.getChannel()) {
                    fileChannel.write(buffer);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                    file.delete();
                }
                // A failed write deletes the file, so only a written file passes.
                if (!file.exists()) {
                    image.close();
                    if (callback != null) callback.onCaptured(null);
                    return;
                }
                // CameraX reports how far the image must turn to be upright; 0 means the written
                // file is already final.
                ImageInfo imageInfo = image.getImageInfo();
                int rotationDegrees = imageInfo.getRotationDegrees();
                // The image goes back to the camera, or later captures wait for a free buffer.
                image.close();
                if (rotationDegrees == 0) {
                    if (callback != null) callback.onCaptured(file.getAbsolutePath());
                    return;
                }
                // Decoding and rotating happen on the main thread, since captures are delivered
                // through the main-thread executor.
                Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                // A file that does not decode, such as a truncated one, answers null.
                if (bitmap == null) {
                    if (callback != null) callback.onCaptured(null);
                    return;
                }
                Matrix matrix = new Matrix();
                // For 90 degrees a 4000x3000 image becomes 3000x4000, re-encoded at quality 80
                // over the same file.
                matrix.postRotate(rotationDegrees);
                Bitmap newBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                bitmap.recycle();
                boolean saved = saveFile(newBitmap, file.getAbsolutePath());
                newBitmap.recycle();
                if (saved) {
                    if (callback != null) callback.onCaptured(file.getAbsolutePath());
                } else {
                    if (callback != null) callback.onCaptured(null);
                }
            }

            @Override
            public void onError(@NonNull ImageCaptureException exception) {
                // Only the base handler runs on a capture error.
                super.onError(exception);
            }
        });
    }

    @Deprecated
    public void takePictureForFile(Context context, CaptureCallback callback) {
        File file = new File(context.getCacheDir(), System.currentTimeMillis() + ".jpeg");
        // CameraX writes the file itself here, with no rotation step; the callback gets the path
        // on success and null on error.
        ImageCapture.OutputFileOptions outputFileOptions = new ImageCapture.OutputFileOptions.Builder(file).build();
        imageCapture.takePicture(outputFileOptions, CameraXExecutors.mainThreadExecutor(), new ImageCapture.OnImageSavedCallback() {
            @Override
            public void onImageSaved(@NonNull ImageCapture.OutputFileResults outputFileResults) {
                if (callback != null) callback.onCaptured(file.getAbsolutePath());
            }

            @Override
            public void onError(@NonNull ImageCaptureException exception) {
                if (callback != null) callback.onCaptured(null);
            }
        });
    }

    public boolean zoomCamera(float ratio) {
        if (camera == null) return false;
        // True only means a camera was bound; whether the zoom is accepted is not checked.
        camera.getCameraControl().setZoomRatio(ratio);
        return true;
    }

    public boolean controlFlashLight(boolean open) {
        if (camera == null) return false;
        // The state is recorded only after a camera is known to be bound.
        flashLightState = open;
        camera.getCameraControl().enableTorch(open);
        return true;
    }

    public void switchFlashLight() {
        controlFlashLight(!flashLightState);
    }

    /**
     * Only the references are cleared; the use cases stay bound, so zoom and torch return false
     * until the next startPreview.
     */
    public void destroy() {
        camera = null;
        flashLightState = false;
    }

    @Deprecated
    public void startRecord(Context context, RecordCallback callback) {
        File file = new File(context.getCacheDir(), System.currentTimeMillis() + ".mp4");
        VideoCapture.OutputFileOptions outputFileOptions = new VideoCapture.OutputFileOptions.Builder(file).build();
        // Recording goes to a new millisecond-named MP4 in the cache; stopRecord ends it and
        // triggers onVideoSaved.
        videoCapture.startRecording(outputFileOptions, CameraXExecutors.mainThreadExecutor(), new VideoCapture.OnVideoSavedCallback() {
            @Override
            public void onVideoSaved(@NonNull VideoCapture.OutputFileResults outputFileResults) {
                if (callback != null) callback.onRecorded(file.getAbsolutePath());
            }

            @Override
            public void onError(int videoCaptureError, @NonNull String message, @Nullable Throwable cause) {
                // A partial file is removed on error, and the callback gets null.
                if (file.exists()) file.delete();
                if (callback != null) callback.onRecorded(null);
            }
        });
    }

    @Deprecated
    public void stopRecord() {
        // Ends the recording started by startRecord; the result arrives through that call's
        // callback.
        videoCapture.stopRecording();
    }

    public boolean saveFile(Bitmap bm, String filePath) {
        File f = new File(filePath);
        // The target file is overwritten; try-with-resources closes the stream on every path.
        try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(f))) {
            // Quality 80. False is returned when compress fails or on an IOException.
            boolean compressed = bm.compress(Bitmap.CompressFormat.JPEG, 80, bos);
            bos.flush();
            return compressed;
        } catch (IOException e) {
        }
        return false;
    }

    public enum CAMERA_FACING {
        BACK,
        FRONT;
    }

    public interface CaptureCallback {
        void onCaptured(String path);
    }

    public interface RecordCallback {
        void onRecorded(String path);
    }
}
