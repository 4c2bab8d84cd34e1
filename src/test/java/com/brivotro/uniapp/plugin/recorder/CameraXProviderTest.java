/*
 * Robolectric tests of the CameraX-based provider on the stub CameraX classes, with an
 * AppCompatActivity whose lifecycle the camera binds to. They cover back-camera preview with
 * upright photos, captures in a row, zoom and torch and their refusal after destroy, a turned
 * capture whose bytes do not decode, recording with and without a bound camera, and the scan
 * screen's flash button. Results come through callbacks that add to one list once the main looper
 * is idled, and camera state is read back through ProcessCameraProvider.
 */
package com.brivotro.uniapp.plugin.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.BitmapFactory;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.core.CameraInfo;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageInfo;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.TorchState;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;

import com.brivotro.uniapp.plugin.R;
import com.brivotro.uniapp.plugin.ocr.ScanVinActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBitmapFactory;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;

@RunWith(RobolectricTestRunner.class)
public class CameraXProviderTest {
    private final AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    private final CameraXProvider provider = CameraXProvider.getInstance();
    private final List<String> paths = new ArrayList<>();

    /**
     * The first camera the process provider lists is taken as the back camera.
     */
    private CameraInfo backCamera() throws Exception {
        return ProcessCameraProvider.getInstance(activity).get().getAvailableCameraInfos().get(0);
    }

    @Test
    public void boundBackCameraTakesUprightPhotosZoomsAndLightsTheTorch() throws Exception {
        assertTrue(provider.startPreview(activity, CameraXProvider.CAMERA_FACING.BACK, new PreviewView(activity)));

        provider.takePicture(activity, paths::add);
        shadowOf(Looper.getMainLooper()).idle();
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        // Only the bounds are decoded; 1200 wide by 1600 tall means the saved photo is portrait.
        BitmapFactory.decodeFile(paths.get(0), size);
        assertEquals(1200, size.outWidth);
        assertEquals(1600, size.outHeight);
        // Pictures in a row each come back, as every image is given back to the camera.
        provider.takePicture(activity, paths::add);
        provider.takePicture(activity, paths::add);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, paths.size());

        assertTrue(provider.zoomCamera(2f));
        assertEquals(2f, backCamera().getZoomState().getValue().getZoomRatio(), 0f);
        assertTrue(provider.controlFlashLight(true));
        assertEquals(TorchState.ON, (int) backCamera().getTorchState().getValue());

        // After destroy, zoom and torch both answer false.
        provider.destroy();
        assertFalse(provider.zoomCamera(3f));
        assertFalse(provider.controlFlashLight(true));
    }

    @Test
    public void aTurnedPhotoThatDoesNotDecodeAnswersNull() throws Exception {
        // The camera hands over a turned image whose file comes out empty.
        ImageCapture truncated = new ImageCapture() {
            @Override
            public void takePicture(Executor executor, OnImageCapturedCallback callback) {
                callback.onCaptureSuccess(new ImageProxy() {
                    @Override
                    public void close() {
                    }

                    @Override
                    public PlaneProxy[] getPlanes() {
                        return new PlaneProxy[]{() -> ByteBuffer.allocate(0)};
                    }

                    @Override
                    public ImageInfo getImageInfo() {
                        return () -> 90;
                    }
                });
            }
        };
        // The fake capture replaces the provider's private imageCapture field by reflection.
        java.lang.reflect.Field field = CameraXProvider.class.getDeclaredField("imageCapture");
        field.setAccessible(true);
        field.set(provider, truncated);
        // As on a device, a file that is not an image decodes to null.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        try {
            provider.takePicture(activity, paths::add);
            // Exactly one callback came, carrying null.
            assertEquals(Collections.singletonList(null), paths);
        } finally {
            // Cleared in finally, so the static provider field is reset even when the assertion
            // fails.
            CameraXProvider.provider = null;
        }
    }

    @Test
    public void recordingEndsInAFileOrInNullWhenNoCameraIsBound() throws Exception {
        assertTrue(provider.startPreview(activity, CameraXProvider.CAMERA_FACING.FRONT, new PreviewView(activity)));
        // Stopping right after starting still yields a saved .mp4 file once the main looper is
        // idled.
        provider.startRecord(activity, paths::add);
        provider.stopRecord();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(paths.get(0).endsWith(".mp4"));
        assertTrue(new File(paths.get(0)).exists());

        // With every use case unbound, a new recording answers null through its callback.
        ProcessCameraProvider.getInstance(activity).get().unbindAll();
        provider.startRecord(activity, paths::add);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(paths.get(1));
    }

    @Test
    public void flashLightTapLightsTheTorchOnEveryScanScreen() throws Exception {
        // Two screens in turn, each lighting the torch on tap and leaving it off once destroyed.
        for (int screen = 0; screen < 2; screen++) {
            ActivityController<ScanVinActivity> controller = Robolectric.buildActivity(ScanVinActivity.class).setup();
            controller.get().findViewById(R.id.btnFlashLight).performClick();
            assertEquals(TorchState.ON, (int) backCamera().getTorchState().getValue());
            controller.pause().stop().destroy();
            assertEquals(TorchState.OFF, (int) backCamera().getTorchState().getValue());
        }
    }
}
