/*
 * Takes a single back-camera photo, crops it to the on-screen frame, and returns the file path.
 * After the camera permission is granted, the preview binds to previewView; the flash button
 * toggles the light and the capture button asks CameraXProvider for a picture. The capture
 * callback crops the saved file in place and finishes with the path under the file_path extra, or
 * with null if cropping failed.
 */
package com.brivotro.uniapp.plugin.ocr;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.widget.Button;
import android.widget.ImageView;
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

public class ScanVinActivity extends AppCompatActivity {
    private Button btnBack = null;
    private Button btnFlashLight = null;
    private Button btnCapture = null;
    private ImageView ivComposed = null;
    private ImageView ivFrame = null;
    private PreviewView previewView = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_scan_vin);
        initView();
        startPreView();
    }

    @Override
    protected void onDestroy() {
        CameraXProvider.getInstance().destroy();
        super.onDestroy();
    }

    private void initView() {
        btnBack = findViewById(R.id.btnBack);
        btnBack.setOnClickListener(view -> clickBack());
        btnFlashLight = findViewById(R.id.btnFlashLight);
        btnFlashLight.setOnClickListener(view -> clickFlashLight());
        btnCapture = findViewById(R.id.btnCapture);
        btnCapture.setOnClickListener(view -> clickCapture());

        previewView = findViewById(R.id.previewView);
        ivComposed = findViewById(R.id.ivComposed);
        ivFrame = findViewById(R.id.ivFrame);
    }



    /**
     * Re-entered after a permission grant, so the check runs again; a false return from
     * startPreview closes the activity with the refusal toast.
     */
    private void startPreView() {
        if (!checkPermission()) {
            askPermission();
            return;
        }

        if (!CameraXProvider.getInstance().startPreview(this, CameraXProvider.CAMERA_FACING.BACK, previewView)) {
            showCenterToast("您拒绝了授权");
            finish();
            return;
        }
    }

    private boolean checkPermission() {
        PackageManager pm = getPackageManager();
        int permission_camera = pm.checkPermission(Manifest.permission.CAMERA, getPackageName());
        // Only the camera is required here, since this screen takes a still picture.
        return (permission_camera == PackageManager.PERMISSION_GRANTED);
    }

    private void askPermission() {
        PermissionProvider.askPermission(this, new String[]{Manifest.permission.CAMERA}, (granted, permissions) -> {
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
     * Maps the frame view's size into bitmap pixels, using bitmap width over screen width as the
     * scale. It takes a crop of that size centered in the photo and overwrites the original file.
     * For example, a 3000x4000 photo, a 1080 px screen and a 900x300 frame give a scale of about
     * 2.78 and a 2500x833 crop starting at (250, 1583).
     */
    private String composePicture(String path) {
        Bitmap bm = BitmapFactory.decodeFile(path);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int screenWidth = metrics.widthPixels;
        int bitmapWidth = bm.getWidth();
        int bitmapHeight = bm.getHeight();
        int startX = (int) ((bitmapWidth - ivFrame.getWidth() * (bitmapWidth / (float) screenWidth)) / 2f);
        int startY = (int) ((bitmapHeight - ivFrame.getHeight() * (bitmapWidth / (float) screenWidth)) / 2f);
        float newWidth = ivFrame.getWidth() * (bitmapWidth / (float) screenWidth);
        float newHeight = ivFrame.getHeight() * (bitmapWidth / (float) screenWidth);

        // An out-of-range crop or a write failure lands in the catch, and the method returns null
        // instead of the path.
        try {
            Bitmap tempBm = Bitmap.createBitmap(bm, startX, startY, (int) newWidth, (int) newHeight);
            bm.recycle();
            saveFile(tempBm, path);
            tempBm.recycle();
        } catch (Exception e) {
            return null;
        }

        return path;
    }

    public void saveFile(Bitmap bm, String filePath) throws IOException {
        File fileImage = new File(filePath);
        // Writes JPEG at quality 80 over the original file; the stream closes even if compress or
        // flush throws.
        try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(fileImage))) {
            bm.compress(Bitmap.CompressFormat.JPEG, 80, bos);
            bos.flush();
        }
    }

    private void clickBack() {
        finish();
    }

    private void clickFlashLight() {
        CameraXProvider.getInstance().switchFlashLight();
    }

    private void clickCapture() {
        CameraXProvider.getInstance().takePicture(this, path -> {
            // composePath may be null; the result is still RESULT_OK and carries that null value.
            String composePath = composePicture(path);
            Intent sendIntent = new Intent();
            sendIntent.putExtra("file_path", composePath);
            setResult(RESULT_OK, sendIntent);
            finish();
        });
    }
}
