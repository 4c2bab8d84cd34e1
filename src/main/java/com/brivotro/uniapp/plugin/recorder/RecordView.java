/*
 * A video capture view inflated from a layout. Once attached, it waits for its surface, then opens
 * camera 0 for a portrait preview. The ProgressButton's start callback configures a MediaRecorder
 * on the unlocked camera, writing an MP4 to one fixed file on external storage. The stop callback
 * either discards a take shorter than 3 seconds, or stops the recorder, stops the preview and
 * plays the file back on the same surface. The done button hands the file path to
 * OnRecordListener, which also receives error text through onInvalid; refreshView maps each State
 * to button and bar visibility.
 */
package com.brivotro.uniapp.plugin.recorder;

import android.content.Context;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Environment;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivotro.uniapp.plugin.R;

import java.io.File;
import java.io.IOException;
import java.util.List;

/***********************************************
 * 功能说明：录像视图
 ***********************************************/
// Camera 过期API,目前版本
@SuppressWarnings("deprecation")
public class RecordView extends LinearLayout implements ProgressButton.OnProgressListener, SurfaceHolder.Callback, MediaRecorder.OnInfoListener {
	public static final String KEY_DATA = "file_path";
	////////////////////////////////// 自定义UI对象 /////////////////////////////////////////
	private SurfaceView surfaceView = null;
	private LinearLayout llBar = null;
	private TextView tvDuration = null;
	private Button btnDone = null;
	private Button btnPlay = null;
	private ProgressButton pbCapture = null;
	////////////////////////////////// 自定义UI对象 /////////////////////////////////////////
	////////////////////////////////// 自定义变量/对象 /////////////////////////////////////////
	private SurfaceHolder surfaceHolder;
	private MediaRecorder mRecorder;
	// 视频硬件
	private Camera camera;
	// 视频路径
	final String path = Environment.getExternalStorageDirectory().getPath() + "/videoCache.mp4";
	////////////////////////////////// 自定义变量/对象 /////////////////////////////////////////

	public RecordView(Context context) {
		this(context, null);
	}

	public RecordView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	/***********************************************
	 * 功能说明：初始化UI，赋值。
	 ***********************************************/
	private void init(Context context) {
		//将XML布局文件实例化为View，该方法适用于在一个Activity中引入另一个xml布局文件，使父容器拥有子容器的功能
		LayoutInflater.from(context).inflate(R.layout.activity_video_capture, this);
		// Fills its parent in both directions.
		this.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		initView();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// The surface callback is registered on attach, so the camera opens only when
		// surfaceCreated follows.
		initSurface();
	}

	/***********************************************
	 * 功能说明：初始化页面UI
	 ***********************************************/
	private void initView() {
		// surface init
		surfaceView = findViewById(R.id.surfaceView);
		// btn 立即发送
		btnDone = findViewById(R.id.btnDone);
		btnDone.setOnClickListener(v -> clickDone());
		// btn 播放
		btnPlay = findViewById(R.id.btnPlay);
		btnPlay.setOnClickListener(v -> clickPlay());
		// btn 长按拍摄
		pbCapture = findViewById(R.id.pbCapture);
		pbCapture.setOnProgressListener(this);
		// 录制完成栏
		llBar = findViewById(R.id.llBar);
		tvDuration = findViewById(R.id.tvDuration);
	}

	/***********************************************
	 * 功能说明：初始化video
	 ***********************************************/
	private void initSurface() {
		surfaceHolder = surfaceView.getHolder();
		//surface callback
		surfaceHolder.addCallback(this);
	}

	/***********************************************
	 * 功能说明：根据状态修改View
	 *
	 * @param state
	 *            状态
	 ***********************************************/
	private void refreshView(State state) {
		switch (state) {
			case PREVIEW:
				// Only resets the button; the visibility of the button and bar is left as it is.
				pbCapture.reset();
				break;
			case CAPTURED:
				pbCapture.setVisibility(GONE);
				llBar.setVisibility(VISIBLE);
				// Two-digit seconds after a fixed 00 minutes: 7 gives 00:07 and 12 gives 00:12;
				// the button's max of 30 keeps the value under a minute.
				tvDuration.setText("时长 00:" + (pbCapture.getProgress() > 9 ? "" : "0") + pbCapture.getProgress());
				break;
			case PLAYING:
				btnPlay.setVisibility(GONE);
				break;
			case PLAYED:
				btnPlay.setVisibility(VISIBLE);
				break;
		}
	}

	private enum State {
		NONE, PREVIEW, CAPTURED, PLAYING, PLAYED
	}

	/***********************************************
	 * 功能说明：点击发送按钮
	 ***********************************************/
	protected void clickDone() {
		if (listener != null) {
			// Passes the fixed path, where the last kept take was written.
			listener.onRecord(path);
		}
	}

	/***********************************************
	 * 功能说明：点击播放按钮
	 ***********************************************/
	protected void clickPlay() {
		refreshView(State.PLAYING);
		playVideo();
	}

	/***********************************************
	 * 功能说明：录制开始
	 ***********************************************/
	@Override
	public void onProgressStart() {
		starRecordVideo();
	}

	/***********************************************
	 * 功能说明：录制停止
	 ***********************************************/
	@Override
	public void onProgressStop(int duration) {
		// Durations arrive truncated, so a reported 2 is rejected and a reported 3 is kept.
		if(duration < 3){
			if (listener != null) {
				listener.onInvalid("录制时间过短");
			}
			//视频录制停止
			if (stopRecordVideo()) {
				//删除不满3秒的视频文件
				new File(path).delete();
			}
			//修改界面
			refreshView(State.PREVIEW);
			//禁用该事件,防止过快录制
			pbCapture.reset();
			// The one-second disable after the reset keeps a quick re-press from starting another
			// take at once.
			pbCapture.setEnabled(false);
			pbCapture.postDelayed(()->pbCapture.setEnabled(true),1000);
			return;
		}
		// CAPTURED is applied first, so the duration label reads the button's progress, which the
		// button still holds after reporting.
		refreshView(State.CAPTURED);
		//视频录制停止，并播放
		if (stopRecordVideo()) {
			// The camera preview is detached from the surface so the MediaPlayer can draw on it.
			stopPreview();
			capture = false;
			playVideo();
			refreshView(State.PLAYING);
		} else {
			if (listener != null) {
				listener.onInvalid("视频录制失败");
			}
			refreshView(State.PREVIEW);
		}

	}

	/***********************************************
	 * 功能说明：录制取消
	 ***********************************************/
	@Deprecated
	@Override
	public void onProgressCancel() {
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Preview starts only once the surface exists, since the camera needs the holder as its
		// display.
		startPreView(holder);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		if (mRecorder != null) {
			// Both the recorder and the camera are dropped here, so a later surfaceCreated reopens
			// camera 0 through startPreView.
			mRecorder.release();
			mRecorder = null;
		}
		releaseCamera();
	}

	// Media
	private MediaPlayer mediaPlayer;

	/***********************************************
	 * 功能说明：stop MediaRecorder
	 ***********************************************/
	private void releaseMediaRecorder() {
		if (mRecorder != null) {
			mRecorder.reset();
			mRecorder.release();
			mRecorder = null;
			// Takes the camera back from the recorder so this object can use it again.
			camera.lock(); // 锁定摄像头
		}
	}

	/***********************************************
	 * 功能说明：释放摄像头
	 ***********************************************/
	private void releaseCamera() {
		if (camera != null) {
			// The preview is stopped and detached before the camera is released.
			stopPreview();
			camera.release(); // 释放照相机
			camera = null;
		}
	}

	private boolean capture = true;

	/***********************************************
	 * 功能说明：开始取景
	 ***********************************************/
	private void startPreView(SurfaceHolder holder) {
		try {
			// 创建一个camera
			if (camera == null) {
				// Camera 0 is opened here and released in surfaceDestroyed.
				camera = Camera.open(0); // attempt to get a Camera instance
			}
			//竖屏录制
			camera.setDisplayOrientation(90);
			// set preview
			camera.setPreviewDisplay(holder);
			// paramaters
			Camera.Parameters parameters = camera.getParameters();
			// Continuous video focus is set only when a supported mode contains that name;
			// otherwise the device default stays.
			List<String> focusModes = parameters.getSupportedFocusModes();//获取对焦模式
			if (focusModes != null) {
				for (String mode : focusModes) {
					if (mode.contains("continuous-video")) {
						parameters.setFocusMode("continuous-video");//如果支持 则设置连续对焦的参数
					}
				}
			}
			camera.setParameters(parameters);
			camera.startPreview(); // 开始预览
		} catch (Exception e) {
			// Any failure in this block, whether opening or configuring the camera, is reported
			// with the same permission message.
			if (listener != null) {
				listener.onInvalid("用户拒绝了录像权限");
			}
		}
	}

	/***********************************************
	 * 功能说明：停止取景
	 ***********************************************/
	private void stopPreview() {
		if (camera != null) {
			//如果初始化已经成功
			camera.stopPreview(); // 停止预览
			try {
				// 此处传入null,释放surfaceView
				camera.setPreviewDisplay(null);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/***********************************************
	 * 功能说明：MediaRecorder配置并开始录制
	 ***********************************************/
	private void starRecordVideo() {
		// The recorder is reused across takes; stopRecordVideo resets it to idle so that it can be
		// configured again.
		if (mRecorder == null) {
			mRecorder = new MediaRecorder();
		}
		// The calls follow MediaRecorder's required order: camera and sources, then output format,
		// then encoders and settings, then prepare and start. camera.unlock must come first so the
		// recorder can take the camera.
		try {
			//解锁相机资源
			camera.unlock();
			//获得相机对象
			mRecorder.setCamera(camera);
			//音视频源
			mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			mRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
			//输出格式
			mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
			//指定音频格式
			mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
			//指定图像编码
			mRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
			// The 40 s cap is above the button's 30 s timer, so the button normally ends the take.
			mRecorder.setMaxDuration(40 * 1000);
			mRecorder.setOnInfoListener(this);
			//设置分辨率
			mRecorder.setVideoSize(1024, 768);
			mRecorder.setVideoEncodingBitRate(3000000);
			mRecorder.setVideoSize(640, 480);
			mRecorder.setPreviewDisplay(surfaceHolder.getSurface());
			//保存地址
			mRecorder.setOutputFile(path);
			// Matches the 90 degree display rotation set on the camera.
			mRecorder.setOrientationHint(90);
			mRecorder.prepare();
			mRecorder.start();
		} catch (Exception e) {
			if (listener != null) {
				// Errors reach the listener as their message text only.
				listener.onInvalid(e.getMessage());
			}
		}
	}

	/***********************************************
	 * 功能说明：停止视频
	 *
	 * @return 是否成功停止
	 ***********************************************/
	private boolean stopRecordVideo() {
		boolean isOK = false;
		try {
			// stop throws if no data was recorded. Any exception leaves isOK false, and the caller
			// then treats the take as failed; the recorder is let go and the camera relocked, so the
			// next take starts afresh.
			mRecorder.stop();
			//重置为空闲状态
			mRecorder.reset();
			// On success the camera is relocked for preview and the next take.
			camera.lock();
			isOK = true;
		} catch (Exception e) {
			releaseMediaRecorder();
		}
		return isOK;
	}

	/***********************************************
	 * 功能说明：播放视频
	 ***********************************************/
	private void playVideo() {
		if (mediaPlayer == null) {
			mediaPlayer = new MediaPlayer();
		}
		// Reset each time so that setDataSource is allowed again on the reused player.
		mediaPlayer.reset();
		mediaPlayer.setDisplay(surfaceHolder);
		// When playback ends, the play button returns for a replay.
		mediaPlayer.setOnCompletionListener(mp -> refreshView(State.PLAYED));
		try {
			mediaPlayer.setDataSource(path);
			// Preparation runs asynchronously, and playback begins in the prepared callback.
			mediaPlayer.prepareAsync();
			mediaPlayer.setOnPreparedListener(mp -> mediaPlayer.start());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	// Listener
	OnRecordListener listener;

	public void setOnRecordListener(OnRecordListener listener) {
		this.listener = listener;
	}

	public interface OnRecordListener {
		void onRecord(String path);

		void onInvalid(String errMsg);
	}

	/**
	 * Recorder info events, including reaching the 40 s cap, are ignored.
	 */
	@Override
	public void onInfo(MediaRecorder mr, int what, int extra) {
	}
}
