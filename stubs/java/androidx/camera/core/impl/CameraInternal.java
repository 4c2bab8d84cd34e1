// Stand-in for androidx.camera (Google's repository only; the camera device is not rebuilt): one camera of the device: a plain solid-colour picture, a torch and a zoom.
package androidx.camera.core.impl;

import android.graphics.Bitmap;
import android.graphics.Color;

import androidx.camera.core.Camera;
import androidx.camera.core.CameraControl;
import androidx.camera.core.CameraInfo;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.TorchState;
import androidx.camera.core.ZoomState;
import androidx.lifecycle.LiveData;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.io.ByteArrayOutputStream;

public class CameraInternal implements Camera, CameraControl, CameraInfo {
    /** The sensor's picture size, landscape as sensors give it. */
    public static final int PICTURE_WIDTH = 1600;
    public static final int PICTURE_HEIGHT = 1200;
    /**
     * A fixed maximum zoom in this stub; CameraX takes the zoom range from the device's camera
     * characteristics.
     */
    private static final float MAX_ZOOM = 8f;

    private final int lensFacing;
    private final State<ZoomState> zoomState = new State<>(() -> 1f);
    private final State<Integer> torchState = new State<>(TorchState.OFF);

    public CameraInternal(int lensFacing) {
        this.lensFacing = lensFacing;
    }

    public int getLensFacing() {
        return lensFacing;
    }

    /** An upright phone's back camera reports 90, its front camera 270. */
    public int getSensorRotationDegrees() {
        // Fixed per lens in this stub; CameraX reads the sensor orientation from the device's
        // camera characteristics.
        return lensFacing == CameraSelector.LENS_FACING_BACK ? 90 : 270;
    }

    public byte[] captureJpeg() {
        Bitmap bitmap = Bitmap.createBitmap(PICTURE_WIDTH, PICTURE_HEIGHT, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(lensFacing == CameraSelector.LENS_FACING_BACK ? Color.BLUE : Color.GREEN);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        bitmap.recycle();
        return out.toByteArray();
    }

    /** Closing the camera puts its torch out and its zoom back. */
    public void close() {
        torchState.setValue(TorchState.OFF);
        zoomState.setValue(() -> 1f);
    }

    @Override
    public CameraControl getCameraControl() {
        return this;
    }

    @Override
    public CameraInfo getCameraInfo() {
        return this;
    }

    @Override
    public ListenableFuture<Void> setZoomRatio(float ratio) {
        if (ratio < 1f || ratio > MAX_ZOOM) {
            return Futures.immediateFailedFuture(new IllegalArgumentException("Requested zoomRatio " + ratio + " is not within valid range"));
        }
        zoomState.setValue(() -> ratio);
        return Futures.immediateFuture(null);
    }

    @Override
    public ListenableFuture<Void> enableTorch(boolean torch) {
        torchState.setValue(torch ? TorchState.ON : TorchState.OFF);
        return Futures.immediateFuture(null);
    }

    @Override
    public LiveData<ZoomState> getZoomState() {
        return zoomState;
    }

    @Override
    public LiveData<Integer> getTorchState() {
        return torchState;
    }

    private static class State<T> extends LiveData<T> {
        State(T value) {
            super(value);
        }

        @Override
        protected void setValue(T value) {
            super.setValue(value);
        }
    }
}
