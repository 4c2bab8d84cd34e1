/*
 * Shows a RecordView once camera and microphone are both granted, and asks for them through
 * PermissionProvider otherwise. A refusal shows a centred toast and closes without setting a
 * result, so the caller gets RESULT_CANCELED. A finished recording comes back through onRecord as
 * RESULT_OK with the path under RecordView.KEY_DATA. onInvalid only shows its message and leaves
 * the screen open for another try.
 */
package com.brivotro.uniapp.plugin.recorder;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.brivotro.uniapp.plugin.Utils.PermissionProvider;

/**
 * Hold-to-record screen around a RecordView; returns the recorded path as RecordView.KEY_DATA.
 */
public class VideoCaptureActivity extends AppCompatActivity implements RecordView.OnRecordListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Until both permissions are granted no content view is set, so the screen stays empty
        // while the dialog is up.
        if (checkPermission()) {
            showRecordView();
        } else {
            askPermission();
        }
    }

    private void showRecordView() {
        RecordView recordView = new RecordView(this);
        recordView.setOnRecordListener(this);
        setContentView(recordView);
    }

    private boolean checkPermission() {
        PackageManager pm = getPackageManager();
        int permission_camera = pm.checkPermission(Manifest.permission.CAMERA, getPackageName());
        int permission_audio = pm.checkPermission(Manifest.permission.RECORD_AUDIO, getPackageName());
        // Both permissions are needed; having only one still leads to the request.
        return (permission_camera == PackageManager.PERMISSION_GRANTED && permission_audio == PackageManager.PERMISSION_GRANTED);
    }

    private void askPermission() {
        // The lambda runs when the permission fragment gets its answer, after the dialog closes.
        PermissionProvider.askPermission(this, new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}, (granted, permissions) -> {
            if (granted) {
                showRecordView();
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

    @Override
    public void onRecord(String path) {
        Intent sendIntent = new Intent();
        sendIntent.putExtra(RecordView.KEY_DATA, path);
        // setResult must come before finish so the result travels with the closing screen.
        setResult(RESULT_OK, sendIntent);
        finish();
    }

    @Override
    public void onInvalid(String errMsg) {
        showCenterToast(errMsg);
    }
}
