/*
 * Drives the legacy android.hardware.Camera through one shared instance. One of the startPreView
 * variants opens a camera and starts preview on a SurfaceHolder. Photos are then written as JPEG
 * bytes to a path, and video is recorded by a MediaRecorder that borrows the unlocked camera and
 * is relocked when the recorder is let go. A MediaPlayer plays files on a SurfaceView and fits the
 * view to the video's aspect ratio. An orientation listener keeps orien current: photo rotation
 * follows it at once, and recording reads it only when a recording starts.
 */
package com.brivotro.uniapp.plugin.recorder;

import android.content.Context;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.CamcorderProfile;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Build;
import android.view.OrientationEventListener;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import androidx.constraintlayout.widget.ConstraintLayout;

import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public class CameraProvider {
    /**
     * Created lazily by getInstance; every caller shares this one instance and so the same camera,
     * recorder and player.
     */
    public static CameraProvider provider;
    private static final int FRONT = 1;//前置摄像头标记
    private static final int BACK = 2;//后置摄像头标记
    private Camera camera;
    private MediaRecorder mRecorder;
    private MediaPlayer mediaPlayer;
    /**
     * Written by the orientation listener and read by getRecordOrientation, so a recording takes
     * the orientation that was current when it started.
     */
    private Orientation orien = Orientation.PORTRAIT;//默认竖屏拍摄
    OrientationEventListener mOrientationListener; //屏幕方向改变监听器
    //定义的方向类型
    enum Orientation {
        PORTRAIT, LANDSCAPE_RIGHT, LANDSCAPE_LEFT,
        @Deprecated UPSIDE_DOWN
    }
    /**
     * Last requested torch state, kept so switchFlashLight can toggle; releaseCamera resets it to
     * false.
     */
    private boolean flashLightState = false;//手电筒状态
    private CameraProvider() {}

    /**
     * Synchronized so that concurrent first calls still create a single instance.
     */
    public static synchronized CameraProvider getInstance() {
        if (provider == null) {
            provider =new CameraProvider();
        }
        return provider;
    }

    public interface CaptureCallback {
        void onCaptured();
    }

    public interface PlayCallback {
        void onComplete();
    }

    /**
     * 开启预览
     *
     * @param holder 来自surfaceview的holder
     */
    public boolean startPreView(SurfaceHolder holder) {
        try {
            // An already open camera is kept whatever its id, so moving from back to front preview
            // needs release first, or this goes on with camera 1.
            if (camera == null) {
                camera = Camera.open(0);
            }
            // Display orientation 90 turns the preview upright on a portrait screen; setRotation
            // below only affects the rotation of captured JPEGs.
            camera.setDisplayOrientation(90);
            camera.setPreviewDisplay(holder);
            //设置相机参数与本身自适应界面
            Camera.Parameters parameters = camera.getParameters();
            //设置预览角度

            //设置视频录像时，相机保持持续对焦，以获取更加清晰的画面
            parameters.setRotation(90);
            List<String> focusModes = parameters.getSupportedFocusModes();
            if(focusModes != null) {
                // Any supported mode containing "continuous-video" selects exactly that mode; when
                // none matches, the camera's focus mode is left unchanged.
                for(String mode : focusModes) {
                    if(mode.contains("continuous-video")) {
                        parameters.setFocusMode("continuous-video");
                    }
                }
            }
            camera.setParameters(parameters);
            camera.startPreview();
            // Any exception along the way gives false; a camera opened here stays open in that
            // case.
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    //前置摄像头竖屏预览
    public boolean startPreViewFront(SurfaceHolder holder, int width, int height) {
        try {
            if (camera == null) {
                // Opens camera id 1 when none is open yet; the preview size is then matched to the
                // view below.
                camera = Camera.open(1);
            }
            camera.setDisplayOrientation(90);
            camera.setPreviewDisplay(holder);
            Camera.Parameters parameters = camera.getParameters();
            parameters.setRotation(90);
            Camera.Size previewSize = getResizePreviewSize(width, height);
            // Null comes back when the supported size list is empty; the camera is left open but
            // without preview.
            if (previewSize == null) {
                return false;
            }
            parameters.setPreviewSize(previewSize.width, previewSize.height);
            camera.setParameters(parameters);
            camera.startPreview();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    //横屏拍摄预览
    public boolean startPreViewLandscape(SurfaceHolder holder) {
        try {
            if (camera == null) {
                camera = Camera.open(0);
            }
            //预览方向
            camera.setDisplayOrientation(0);
            camera.setPreviewDisplay(holder);
            //设置相机参数与本身自适应界面
            Camera.Parameters parameters = camera.getParameters();
            //设置预览角度
            parameters.setRotation(0);
            //设置视频录像时，相机保持持续对焦，以获取更加清晰的画面
            List<String> focusModes = parameters.getSupportedFocusModes();
            if(focusModes != null) {
                for(String mode : focusModes) {
                    if(mode.contains("continuous-video")) {
                        parameters.setFocusMode("continuous-video");
                    }
                }
            }
            camera.setParameters(parameters);
            camera.startPreview();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    //调用该方法释放相机画面
    public void release() {
        releaseCamera();
        // The player shows on the camera's screen, so it goes with the camera.
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * 停止预览,不释放相机资源
     */
    public void stopPreview() {
        //还原相机
        if (camera != null) {
            camera.stopPreview();
            try {
                // Detaching the holder lets the surface be destroyed while the camera stays open
                // for a later startPreView call.
                camera.setPreviewDisplay(null);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 拍照
     *
     * @param path
     */
    public void takePicture(final String path) {
        // The third callback receives the JPEG data and writes it on the callback's thread. The
        // legacy camera stops preview after a capture, and preview is not restarted here.
        camera.takePicture(null, null, ((data, camera1) -> {
            writeBytesToFile(data, path);
        }));
    }

    /**
     * 拍照，拍照完成后回调
     * @param path
     * @param callback
     */
    public void takePicture(final String path, CaptureCallback callback) {
        // Same as the single-argument form, with the callback run only after the file write has
        // been attempted, whether or not it succeeded.
        camera.takePicture(null, null, ((data, camera1) -> {
            writeBytesToFile(data, path);
            if (callback != null)
                callback.onCaptured();
        }));
    }

    /**
     * 开始录制视频
     * @param filePath
     */
    public boolean starRecordVideo(String filePath, SurfaceHolder holder) {
        // The camera must be unlocked before MediaRecorder.setCamera so the recorder can use it;
        // releaseMediaRecorder locks it again.
        camera.unlock();
        mRecorder = new MediaRecorder();
        mRecorder.setCamera(camera);
        // 设置录音
        mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        // 设置录像
        mRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
        // 设置文件录制格式
        mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        // MediaRecorder needs this order: sources first, then the output format, then encoders and
        // output file, with prepare only after everything is set.
        mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        mRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        mRecorder.setOutputFile(filePath);
        // Size, frame rate and bit rates all come from the device's high-quality camcorder profile
        // rather than from the preview size.
        CamcorderProfile profile = CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH);
        mRecorder.setVideoSize(profile.videoFrameWidth, profile.videoFrameHeight);//设置分辨率：
        mRecorder.setVideoFrameRate(profile.videoFrameRate);
        mRecorder.setVideoEncodingBitRate(profile.videoBitRate);
        mRecorder.setAudioEncodingBitRate(profile.audioBitRate);
        mRecorder.setAudioChannels(profile.audioChannels);
        mRecorder.setAudioSamplingRate(profile.audioSampleRate);
        // 限制录像时长  ms
        mRecorder.setMaxDuration(40 * 1000);
        // Recording draws its preview on the same holder that the camera preview used.
        mRecorder.setPreviewDisplay(holder.getSurface());
        //调整视频角度
        mRecorder.setOrientationHint(getRecordOrientation());
        try {
            mRecorder.prepare();
            mRecorder.start();
            return true;
        } catch (Exception ex) {
            // On failure the recorder is let go and the camera relocked, so preview and photos keep
            // working; the caller gets false.
            releaseMediaRecorder();
            return false;
        }
    }

    /**
     * 录制完成，保存视频
     */
    public boolean stopRecordVideo() {
        // True only when stop succeeds; either way the recorder is released and the camera
        // relocked.
        boolean complete = true;
        try {
            // The error listener and preview display are cleared before stop so nothing reaches
            // them while the recorder is torn down.
            mRecorder.setOnErrorListener(null);
            mRecorder.setPreviewDisplay(null);
            // stop throws if no valid data was recorded, for example when stopped right after
            // start. The recorder is let go all the same, and the method returns false.
            mRecorder.stop();
            releaseMediaRecorder();
        } catch (Exception e) {
            releaseMediaRecorder();
            complete = false;
        }
        return complete;
    }

    /**
     * 视频播放
     * @param filePath
     * @param surfaceView
     * @param callback  播放完成回调
     */
    public void playVideo(String filePath, SurfaceView surfaceView, PlayCallback callback) {
        // One player is reused across calls; reset returns it to the idle state so a new data
        // source can be set.
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
        }
        mediaPlayer.reset();
        mediaPlayer.setDisplay(surfaceView.getHolder());
        mediaPlayer.setOnCompletionListener((player) -> {
            if (callback != null)
                callback.onComplete();
        });
        // Each reported video size resizes the SurfaceView through changeVideoSize, so the view
        // follows the file's real dimensions.
        mediaPlayer.setOnVideoSizeChangedListener(((mp, width, height) -> {
            changeVideoSize(surfaceView);
        }));
        try {
            mediaPlayer.setDataSource(filePath);
            // prepareAsync returns at once; playback begins in the prepared listener once
            // preparation finishes.
            mediaPlayer.prepareAsync();
            mediaPlayer.setOnPreparedListener((mp) -> {
                mediaPlayer.start();
            });
        } catch (Exception e) {
            // A bad path or data source is only printed; neither playback nor the completion
            // callback happens.
            e.printStackTrace();
        }
    }

    /**
     * 根据宽高获取合适的预览尺寸
     * @param width
     * @param height
     * @return
     */
    public Camera.Size getResizePreviewSize(int width, int height) {
        // Finds a supported preview size that fits a width by height view, such as a portrait 1080
        // by 1920 view.
        if (camera == null) return null;
        // Camera sizes are listed landscape, so the view's height/width is compared with each
        // size's width/height.
        final float ratio = (float) height / width;
        Camera.Size finalSize = null;
        List<Camera.Size> allSize = camera.getParameters().getSupportedPreviewSizes();
        for (Camera.Size size : allSize) {
            // An exact swapped match wins first: for width 1080 and height 1920 the size 1920x1080
            // is returned directly.
            if (size.width == height && size.height == width) {
                return size;
            }
        }

        // Otherwise the size with the closest aspect ratio wins. For ratio 1.777, the size
        // 1280x720 (1.777) beats 640x480 (1.333); on a tie the earlier size in the list is kept.
        float resultRatio = Float.MAX_VALUE;
        for (Camera.Size size : allSize) {
            float reSizeRatio = (float) size.width / size.height;
            float diff = Math.abs(ratio - reSizeRatio);
            if (diff < resultRatio) {
                resultRatio = diff;
                finalSize = size;
            }
        }
        return finalSize;
    }

    /**
     * 停止播放
     */
    public void stopPlayVideo() {
        // Playback stops but the player is kept for reuse; release frees it.
        if (mediaPlayer != null) {
            mediaPlayer.stop();
        }
    }

    /**
     * 修改播放窗口
     * @param surfaceView
     */
    public void changeVideoSize(SurfaceView surfaceView) {

        // Fits the video inside the view while keeping its aspect ratio.
        float videoWidth = mediaPlayer.getVideoWidth();
        float videoHeight = mediaPlayer.getVideoHeight();
        // 得到视频显示区域的高度和宽度
        float viewWidth = surfaceView.getWidth();
        float viewHeight = surfaceView.getHeight();
        // 取较大的缩放比例，使视频等比缩放后完整显示在区域内
        float max = Math.max(videoWidth / viewWidth, videoHeight / viewHeight);
        videoWidth = (int) Math.ceil(videoWidth / max);
        videoHeight = (int) Math.ceil(videoHeight / max);
        // The SurfaceView must sit in a ConstraintLayout, or this cast throws.
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) surfaceView.getLayoutParams();
        layoutParams.height = (int) videoHeight;
        layoutParams.width = (int) videoWidth;
        surfaceView.setLayoutParams(layoutParams);

    }


    /**
     * 控制手电筒打开/关闭
     * @param context
     * @param state true-打开手电，false-关闭手电
     */
    public void controlFlashLight(Context context, boolean state) {
        // The state is recorded before any check, so it changes even when no camera is open below
        // N.
        flashLightState = state;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            // Below N the torch goes through the open legacy camera; without one nothing
            // happens. The camera service's torch needs M or above.
            if (camera == null) return;
            Camera.Parameters parameters = camera.getParameters();
            if (state) {
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            } else {
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            }
            camera.setParameters(parameters);
        } else {
            try {
                // Every back-facing camera that reports a flash gets the torch set; other cameras
                // are skipped.
                CameraManager cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
                String[] cameraIdList = cameraManager.getCameraIdList();
                for (String cameraId : cameraIdList) {
                    CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(cameraId);
                    Boolean flashAvailable = characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
                    Integer lensFacing = characteristics.get(CameraCharacteristics.LENS_FACING);
                    if (flashAvailable != null && flashAvailable && lensFacing != null && lensFacing == CameraCharacteristics.LENS_FACING_BACK) {
                        //打开手电筒
                        cameraManager.setTorchMode(cameraId, state);
                    }
                }
            } catch (CameraAccessException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * 控制手电筒开关
     */
    public void switchFlashLight(Context context) {
        // Toggles relative to the last requested state, not the torch's actual state.
        controlFlashLight(context, !flashLightState);
    }

    /**
     * 监听屏幕方向的变化，当预览屏幕为横屏或者竖屏时根据屏幕方向自动调整相机图像方向
     * @param context
     */
    public void setOrientationChangeListener(Context context) {
        // A listener set before is switched off, so only the newest one runs.
        removeOrientationChangeListener();
        // Orientation is remembered but the camera is only reconfigured on a change.
        mOrientationListener = new OrientationEventListener(context) {
            @Override
            public void onOrientationChanged(int rotation) {
                // Within 10 degrees of 0 or 180 counts as portrait; -1, reported when the device
                // lies flat, also falls here. Readings between the bands, such as 45, keep the
                // current orientation.
                if (rotation <= 10 || rotation >= 350 || (rotation >= 170 && rotation <= 190)) {
                    //相机短边向下，屏幕取景为竖直方向
                    if (orien != Orientation.PORTRAIT) {
                        orien = Orientation.PORTRAIT;
                        setCameraOrientation(orien);
                    }
                } else if ((rotation > 80) && (rotation < 100)) {
                    //横屏摄像一
                    if (orien != Orientation.LANDSCAPE_RIGHT) {
                        orien = Orientation.LANDSCAPE_RIGHT;
                        setCameraOrientation(orien);
                    }
                } else if ((rotation > 260) && (rotation < 280)) {
                    //横屏摄像二
                    if (orien != Orientation.LANDSCAPE_LEFT) {
                        orien = Orientation.LANDSCAPE_LEFT;
                        setCameraOrientation(orien);
                    }
                }

            }
        };
        // The listener gets readings only while it is enabled.
        mOrientationListener.enable();
    }

    /**
     * 清除监听器
     */
    public void removeOrientationChangeListener() {
        // Disabling stops readings; the object stays set and is replaced by the next
        // setOrientationChangeListener.
        if (mOrientationListener != null)
            mOrientationListener.disable();
    }

    /**
     * 释放相机资源
     */
    private void releaseCamera() {
        if (camera != null) {
            // Preview stops and the holder is detached before release; the torch state is cleared
            // because releasing the camera turns the torch off.
            stopPreview();
            camera.release();
            camera = null;
            flashLightState = false;
        }
    }

    /**
     * 释放录制相机资源
     */
    private void releaseMediaRecorder() {
        if (mRecorder != null) {
            // reset before release returns the recorder to its idle state first.
            mRecorder.reset();
            mRecorder.release();
            mRecorder = null;
            // Locking hands the camera back to this process so preview settings and photos work
            // again.
            camera.lock();
        }
    }

    /**
     * 二进制写入文件
     *
     * @param b
     * @param outputFile
     * @return
     */
    private boolean writeBytesToFile(byte[] b, String outputFile) {
        // Copies the bytes in 1 KB chunks, overwriting the file; false is returned on an
        // IOException.
        try (OutputStream output = new FileOutputStream(outputFile); InputStream input = new ByteArrayInputStream(b)) {
            byte[] buffer = new byte[1024];
            int cnt;
            while ((cnt = input.read(buffer)) != -1) {
                output.write(buffer, 0, cnt);
            }
        } catch (IOException e) {
            return false;
        }
        return true;
    }

    /**
     * 根据屏幕角度设置相机图像方向
     *
     * @param orien
     */
    private void setCameraOrientation(Orientation orien) {
        // Without an open camera the new orientation is only held in orien.
        if (camera == null)
            return;
        Camera.Parameters param = camera.getParameters();
        // Portrait maps to 90, left landscape to 0, right to 180; UPSIDE_DOWN matches no case and
        // leaves the rotation unchanged.
        switch (orien) {
            case PORTRAIT:
                param.setRotation(90);
                break;
            case LANDSCAPE_LEFT:
                param.setRotation(0);
                break;
            case LANDSCAPE_RIGHT:
                param.setRotation(180);
                break;
        }
        camera.setParameters(param);
    }

    /**
     * 根据屏幕角度返回视频录制方向
     * @return 角度
     */
    private int getRecordOrientation() {
        // Uses the same angles as setCameraOrientation; any other value, UPSIDE_DOWN included,
        // falls back to 90.
        switch (orien) {
            case PORTRAIT:
                return 90;
            case LANDSCAPE_LEFT:
                return 0;
            case LANDSCAPE_RIGHT:
                return 180;
        }
        return 90;
    }


    /**
     * 开启相机
     *
     * @param type
     */
    private Camera openCamera(int type) {
        // Scans every camera. The last index for each facing wins, and null is returned when the
        // asked facing is absent or type is neither FRONT nor BACK.
        int cameras = Camera.getNumberOfCameras();
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        //请求前置摄像头id
        int frontIndex = -1;
        //请求后置摄像头id
        int backIndex = -1;
        //检查摄像头信息
        for (int i = 0; i < cameras; i++) {
            Camera.getCameraInfo(i, cameraInfo);
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                frontIndex = i;
            } else if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                backIndex = i;
            }
        }
        //选择摄像头
        if (type == FRONT && frontIndex != -1) {
            return Camera.open(frontIndex);
        } else if (type == BACK && backIndex != -1) {
            return Camera.open(backIndex);
        }
        return null;
    }
}
