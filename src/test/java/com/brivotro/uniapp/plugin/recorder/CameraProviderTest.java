package com.brivotro.uniapp.plugin.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.CamcorderProfile;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CameraProviderTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final SurfaceHolder holder = new SurfaceView(activity).getHolder();
    private final CameraProvider provider = CameraProvider.getInstance();
    private final List<String> events = new ArrayList<>();

    @Before
    public void openBackCamera() {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        provider.release();
        assertTrue(provider.startPreView(holder));
    }

    private Camera camera() throws Exception {
        java.lang.reflect.Field field = CameraProvider.class.getDeclaredField("camera");
        field.setAccessible(true);
        return (Camera) field.get(provider);
    }

    @Test
    public void previewsPhotographsRecordsAndPlaysBack() throws Exception {
        assertTrue(shadowOf(camera()).isPreviewing());
        File photo = new File(activity.getCacheDir(), "p.jpeg");
        provider.takePicture(photo.getPath(), () -> events.add("captured"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(photo.exists());

        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_HIGH,
                ShadowCamcorderProfile.createProfile(10, CamcorderProfile.QUALITY_HIGH, 2, 8000000, 1, 30, 1920, 1080, 2, 128000, 44100, 1));
        String video = new File(activity.getCacheDir(), "v.mp4").getPath();
        provider.starRecordVideo(video, holder);
        assertTrue(provider.stopRecordVideo());
        assertFalse(provider.stopRecordVideo());

        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        provider.playVideo(video, new SurfaceView(activity), () -> events.add("played"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(List.of("captured", "played"), events);

        Camera camera = camera();
        provider.release();
        assertTrue(shadowOf(camera).isReleased());
    }

    @Test
    public void previewSizeIsTheSwappedMatchElseTheClosestRatio() throws Exception {
        Camera.Parameters parameters = camera().getParameters();
        shadowOf(parameters).addSupportedPreviewSize(1920, 1080);
        camera().setParameters(parameters);

        Camera.Size exact = provider.getResizePreviewSize(480, 640);
        assertEquals(640, exact.width);
        assertEquals(480, exact.height);
        Camera.Size closest = provider.getResizePreviewSize(1080, 2340);
        assertEquals(1920, closest.width);
        assertEquals(1080, closest.height);
    }

    @Test
    public void torchAndPhotoRotationFollowTheSwitchAndTheScreen() throws Exception {
        CameraManager manager = activity.getSystemService(CameraManager.class);
        for (int facing : new int[]{CameraCharacteristics.LENS_FACING_BACK, CameraCharacteristics.LENS_FACING_FRONT}) {
            CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
            shadowOf(characteristics).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
            shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, facing);
            shadowOf(manager).addCamera("" + facing, characteristics);
            manager.setTorchMode("" + facing, false);
        }
        // The torch of the back camera with a flash goes on, through the camera service.
        provider.controlFlashLight(activity, true);
        assertTrue(shadowOf(manager).getTorchMode("" + CameraCharacteristics.LENS_FACING_BACK));
        assertFalse(shadowOf(manager).getTorchMode("" + CameraCharacteristics.LENS_FACING_FRONT));
        provider.switchFlashLight(activity);
        assertFalse(shadowOf(manager).getTorchMode("" + CameraCharacteristics.LENS_FACING_BACK));

        provider.setOrientationChangeListener(activity);
        provider.mOrientationListener.onOrientationChanged(90);
        assertEquals(180, shadowOf(camera().getParameters()).getRotation());
        provider.mOrientationListener.onOrientationChanged(270);
        assertEquals(0, shadowOf(camera().getParameters()).getRotation());
        provider.mOrientationListener.onOrientationChanged(45);
        assertEquals(0, shadowOf(camera().getParameters()).getRotation());
        provider.mOrientationListener.onOrientationChanged(185);
        assertEquals(90, shadowOf(camera().getParameters()).getRotation());
        provider.removeOrientationChangeListener();
    }
}
