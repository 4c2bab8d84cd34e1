/*
 * Records a short front-camera video while showing a four-character code and a countdown bar. The
 * activity finishes unless launched with a liveCode extra, reads the recording length in seconds
 * from recordInterval, and starts the preview once camera and audio permissions are granted.
 * Pressing start swaps the hint for the action layout and starts the bar. The bar's start callback
 * begins recording with a callback that returns the file path as the file_path result extra, and
 * the bar's stop callback stops recording.
 */
package com.brivotro.uniapp.plugin.ocr;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.view.PreviewView;

import com.brivotro.uniapp.plugin.R;
import com.brivotro.uniapp.plugin.Utils.PermissionProvider;
import com.brivotro.uniapp.plugin.recorder.CameraXProvider;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ScanFaceActivity extends AppCompatActivity implements CountDownProgressBar.OnProgressListener {
    public static final String KEY_LIVE_CODE = "liveCode";
    public static final String KEY_RECORD_INTERVAL = "recordInterval";

    private PreviewView previewView = null;
    private LinearLayout llHint = null;
    private LinearLayout llAction = null;
    private Button btnStart = null;
    private TextView tvNum1 = null;
    private TextView tvNum2 = null;
    private TextView tvNum3 = null;
    private TextView tvNum4 = null;
    private CountDownProgressBar countDownProgressBar = null;
    private View vwFaceBg = null;
    private ImageView ivFaceShape = null;

    private String liveCode = "";
    /**
     * Recording length in seconds, passed to the countdown bar; it stays 6 when the intent has no
     * recordInterval extra.
     */
    private int recordInterval = 6;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_scan_face);
        Intent sentIntent = getIntent();
        // Without the code, the activity closes before any view or camera setup, leaving the
        // default canceled result.
        if (sentIntent.getStringExtra(KEY_LIVE_CODE) == null) {
            finish();
            return;
        }

        if (sentIntent.hasExtra(KEY_RECORD_INTERVAL)) {
            recordInterval = sentIntent.getIntExtra(KEY_RECORD_INTERVAL, recordInterval);
        }

        liveCode = getIntent().getStringExtra(KEY_LIVE_CODE);

        initView();
        startPreView();
    }

    @Override
    protected void onDestroy() {
        // Cancels a running countdown, so it calls neither stopRecord nor finish later, and releases
        // the shared camera provider before the activity is torn down.
        if (countDownProgressBar != null) countDownProgressBar.destroy();
        CameraXProvider.getInstance().destroy();
        super.onDestroy();
    }

    private void initView() {
        previewView = findViewById(R.id.previewView);

        llHint = findViewById(R.id.llHint);
        llAction = findViewById(R.id.llAction);

        btnStart = findViewById(R.id.btnStart);
        btnStart.setOnClickListener(view -> clickStartRecord());

        tvNum1 = findViewById(R.id.tvNum1);
        tvNum2 = findViewById(R.id.tvNum2);
        tvNum3 = findViewById(R.id.tvNum3);
        tvNum4 = findViewById(R.id.tvNum4);

        countDownProgressBar = findViewById(R.id.countDownProgressBar);

        vwFaceBg = findViewById(R.id.vwFaceBg);
        ivFaceShape = findViewById(R.id.ivFaceShape);

        // Only the first four characters are shown, one per view; a code shorter than four
        // characters leaves all four views with their layout text.
        if (liveCode.length() > 3) {
            tvNum1.setText(liveCode.substring(0, 1));
            tvNum2.setText(liveCode.substring(1, 2));
            tvNum3.setText(liveCode.substring(2, 3));
            tvNum4.setText(liveCode.substring(3, 4));
        }
    }

    /**
     * Re-entered from the permission callback after a grant, so the check runs again before the
     * front camera is bound to previewView; a false return from startPreview closes the activity
     * with the refusal toast.
     */
    private void startPreView() {
        if (!checkPermission()) {
            askPermission();
            return;
        }

        if (!CameraXProvider.getInstance().startPreview(this, CameraXProvider.CAMERA_FACING.FRONT, previewView)) {
            showCenterToast("您拒绝了授权");
            finish();
            return;
        }
    }

    private boolean checkPermission() {
        PackageManager pm = getPackageManager();
        int permission_camera = pm.checkPermission(Manifest.permission.CAMERA, getPackageName());
        int permission_audio = pm.checkPermission(Manifest.permission.RECORD_AUDIO, getPackageName());
        // Both must be granted; if either is missing, a request for both is made.
        return (permission_camera == PackageManager.PERMISSION_GRANTED && permission_audio == PackageManager.PERMISSION_GRANTED);
    }

    private void askPermission() {
        PermissionProvider.askPermission(this, new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}, (granted, permissions) -> {
            if (granted) {
                startPreView();
            } else {
                showCenterToast("您拒绝了授权");
                finish();
            }
        });
    }

    private void showCenterToast(String content) {
        Toast toast = Toast.makeText(this, content, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * Writes the bitmap as JPEG at quality 80, replacing any file at filePath; try-with-resources
     * closes the stream even when writing throws.
     */
    public void saveFile(Bitmap bm, String filePath) throws IOException {
        File fileImage = new File(filePath);
        try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(fileImage))) {
            bm.compress(Bitmap.CompressFormat.JPEG, 80, bos);
            bos.flush();
        }
    }

    private void clickStartRecord() {
        llHint.setVisibility(View.INVISIBLE);
        llAction.setVisibility(View.VISIBLE);
        vwFaceBg.setVisibility(View.INVISIBLE);
        ivFaceShape.setVisibility(View.INVISIBLE);

        // The listener is set just before start, so the bar's onProgressStart reaches this
        // activity and begins recording.
        countDownProgressBar.setOnProgressListener(this);
        countDownProgressBar.start(recordInterval);
    }

    @Override
    public void onProgressStart() {
        // The result is set and the activity finished only from this callback; when it runs
        // depends on CameraXProvider.
        CameraXProvider.getInstance().startRecord(this, path -> {
            Intent sendIntent = new Intent();
            sendIntent.putExtra("file_path", path);
            setResult(RESULT_OK, sendIntent);
            finish();
        });
    }

    @Override
    public void onProgressStop(int progress) {
        // Reached when the countdown completes; destroy() from onDestroy stops the bar without
        // this notification.
        CameraXProvider.getInstance().stopRecord();
    }
}
