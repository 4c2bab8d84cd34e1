/*
 * Robolectric tests that run the camera provider against shadowed Android camera, recorder and
 * player classes: preview, still capture, video recording and playback, a recorder that throws,
 * preview-size choice, torch control and photo rotation. Each test gets the provider from
 * getInstance, and the @Before step releases it, registers one back camera and restarts the
 * preview, so every test begins with a previewing camera. Private fields of the provider and of
 * the record view are read by reflection to check what they hold after a call. Callbacks posted to
 * the main looper run only when the test idles its shadow.
 */
package com.brivotro.uniapp.plugin.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.brivotro.uniapp.plugin.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CameraProviderTest {
    /**
     * A created and resumed activity gives the tests a context, a cache folder and a window to
     * attach views to.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final SurfaceHolder holder = new SurfaceView(activity).getHolder();
    private final CameraProvider provider = CameraProvider.getInstance();
    private final List<String> events = new ArrayList<>();

    @Before
    public void openBackCamera() {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Registers camera id 0 as back-facing, so the preview started below has a back camera to
        // open.
        ShadowCamera.addCameraInfo(0, back);
        // Released first, so the preview restarts from a released state whatever an earlier test
        // left behind.
        provider.release();
        assertTrue(provider.startPreView(holder));
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_HIGH,
                ShadowCamcorderProfile.createProfile(10, CamcorderProfile.QUALITY_HIGH, 2, 8000000, 1, 30, 1920, 1080, 2, 128000, 44100, 1));
    }

    /**
     * Returns the object the field holds at the moment of the call, so a test that checks release
     * must fetch the camera before calling release.
     */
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
        // The capture callback reaches the events list only once the main looper's queued tasks
        // are run.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(photo.exists());

        String video = new File(activity.getCacheDir(), "v.mp4").getPath();
        assertTrue(provider.starRecordVideo(video, holder));
        assertTrue(provider.stopRecordVideo());
        // A second stop with no recording under way answers false.
        assertFalse(provider.stopRecordVideo());

        // Every source reports a 1000 ms duration with no preparation delay, so 1500 ms of idle
        // main-looper time is enough for playback to end and its callback to add "played".
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        provider.playVideo(video, new SurfaceView(activity), () -> events.add("played"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(List.of("captured", "played"), events);

        Camera camera = camera();
        provider.release();
        assertTrue(shadowOf(camera).isReleased());
    }

    /** A recorder that fails to stop, as a device's does right after its start, and to start when told to. */
    @Implements(MediaRecorder.class)
    public static class ShadowFailingRecorder extends ShadowMediaRecorder {
        /**
         * Static, so it governs every recorder in the test; the test sets it back to false before
         * its next start.
         */
        static boolean startFails;

        @Implementation
        protected void start() {
            if (startFails) throw new IllegalStateException("start failed");
            super.start();
        }

        @Implementation
        protected void stop() {
            // Every stop throws, so under this shadow each stopRecordVideo meets a failing stop.
            throw new IllegalStateException("stop failed");
        }
    }

    /**
     * getDeclaredField looks only at the owner's own class, so mRecorder must be declared there
     * and not in a superclass; both the provider and the record view are read through it.
     */
    private static Object recorder(Object owner) throws Exception {
        java.lang.reflect.Field field = owner.getClass().getDeclaredField("mRecorder");
        field.setAccessible(true);
        return field.get(owner);
    }

    /**
     * The failing recorder shadow replaces MediaRecorder's only for this test.
     */
    @Test
    @Config(shadows = ShadowFailingRecorder.class)
    public void aRecorderThatFailsToStartOrToStopIsLetGo() throws Exception {
        String video = new File(activity.getCacheDir(), "v.mp4").getPath();
        ShadowFailingRecorder.startFails = true;
        assertFalse(provider.starRecordVideo(video, holder));
        assertNull(recorder(provider));
        ShadowFailingRecorder.startFails = false;
        assertTrue(provider.starRecordVideo(video, holder));
        // The start now succeeds but the stop throws: the call answers false and the recorder is
        // still let go.
        assertFalse(provider.stopRecordVideo());
        assertNull(recorder(provider));

        // The record screen's view lets its recorder go as well, so the next take starts afresh.
        RecordView view = new RecordView(activity);
        activity.setContentView(view);
        view.surfaceCreated(holder);
        View button = view.findViewById(R.id.pbCapture);
        // A press held for 3500 ms of main-looper time and then released; with stop failing, the
        // view must still end with no recorder.
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
        button.dispatchTouchEvent(MotionEvent.obtain(0, 3500, MotionEvent.ACTION_UP, 10, 10, 0));
        assertNull(recorder(view));
    }

    @Test
    public void previewSizeIsTheSwappedMatchElseTheClosestRatio() throws Exception {
        Camera.Parameters parameters = camera().getParameters();
        // The parameters are written back because changes to Camera.Parameters reach the camera
        // only through setParameters.
        shadowOf(parameters).addSupportedPreviewSize(1920, 1080);
        camera().setParameters(parameters);

        // A 480×640 request matches 640×480 exactly once its sides are swapped.
        Camera.Size exact = provider.getResizePreviewSize(480, 640);
        assertEquals(640, exact.width);
        assertEquals(480, exact.height);
        // A 1080×2340 request, swapped to 2340×1080, has a ratio of about 2.17 and no exact match;
        // 1920×1080, at about 1.78, is the closest ratio.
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
            // Camera ids are the lens-facing constants as strings, so the back camera is "1" and
            // the front one "0".
            shadowOf(manager).addCamera("" + facing, characteristics);
            // Both torches start off, so the asserts below show which one the provider turns on.
            manager.setTorchMode("" + facing, false);
        }
        // The torch of the back camera with a flash goes on, through the camera service.
        provider.controlFlashLight(activity, true);
        assertTrue(shadowOf(manager).getTorchMode("" + CameraCharacteristics.LENS_FACING_BACK));
        assertFalse(shadowOf(manager).getTorchMode("" + CameraCharacteristics.LENS_FACING_FRONT));
        provider.switchFlashLight(activity);
        assertFalse(shadowOf(manager).getTorchMode("" + CameraCharacteristics.LENS_FACING_BACK));

        provider.setOrientationChangeListener(activity);
        // The listener field is called directly, without a sensor; each result is read back as the
        // rotation in the camera's parameters: 90 gives 180, 270 gives 0, 45 gives 0 and 185 gives
        // 90.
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
