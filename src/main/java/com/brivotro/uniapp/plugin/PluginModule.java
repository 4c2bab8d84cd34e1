/*
 * Bridges uni-app script calls to native Android work: downloads into the app cache, VIN-scan,
 * face-scan and video-capture screens, video thumbnails, a web screen, channel metadata, cache
 * size and log output. Methods that start a screen for a result store the caller's callback in one
 * shared field, and onActivityResult later matches the request code and answers that callback.
 * Most replies are JSON objects with a boolean "result" and a "data" string, and many methods
 * first check for mUniSDKInstance with an Activity context.
 */
package com.brivotro.uniapp.plugin;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.brivotro.uniapp.plugin.Utils.Loggger;
import com.brivotro.uniapp.plugin.Utils.Utilities;
import com.brivotro.uniapp.plugin.cache.CacheUtils;
import com.brivotro.uniapp.plugin.downloader.Downloader;
import com.brivotro.uniapp.plugin.ocr.ScanFaceActivity;
import com.brivotro.uniapp.plugin.ocr.ScanVinActivity;
import com.brivotro.uniapp.plugin.recorder.VideoCaptureActivity;
import com.brivotro.uniapp.plugin.web.WebActivity;

import io.dcloud.common.util.DCloud_FileProvider;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.File;
import java.io.IOException;

import org.skyfox.logviewer.LogcatActivity;

public class PluginModule extends UniModule {

    String TAG = PluginModule.class.getSimpleName();


    /**
     * Written by startScanVin, startScanFace, snapshotVideo and startRecord and read in
     * onActivityResult; each of those calls overwrites it, so a result arriving after a second
     * start goes to the second caller's callback.
     */
    private UniJSCallback callback;

    /**
     * Request codes that onActivityResult uses to tell which screen returned; the three values
     * must stay distinct or one screen's result would take another's branch.
     */
    private final int REQUEST_CODE_SCAN_VIN = 1001;
    private final int REQUEST_CODE_SCAN_FACE = 1002;
    private final int REQUEST_CODE_RECORD = 1000;


    /**
     * Runs off the UI thread and answers the callback once: result true with the saved path on
     * completion, or result false with empty data on error or a rejected file name. With no SDK
     * instance it returns without replying.
     */
    @UniJSMethod(uiThread = false)
    public void startDownload(JSONObject data, UniJSCallback callback) {
        if (mUniSDKInstance == null) return;

        String url = data.getString("url");
        // A missing fileName falls back to download.data, so two calls without one write to the
        // same cache file.
        String fileName = data.containsKey("fileName") ? data.getString("fileName") : "download.data";

        File cacheDir = mUniSDKInstance.getContext().getCacheDir();
        String savePath = cacheDir + "/" + fileName;
        // Rejects names that leave the cache: fileName "../x" builds <cache>/../x, whose canonical
        // path is the cache's parent plus x, so the caller gets result false and no download
        // starts.
        if (!isInsideDir(cacheDir, new File(savePath))) {
            if (callback!=null){
                JSONObject result = new JSONObject();
                result.put("result",false);
                result.put("data", "");
                callback.invoke(result);
            }
            return;
        }

        Downloader downloader = new Downloader(mUniSDKInstance.getContext());
        downloader.startDownload(url, savePath, new Downloader.DownloadCallBack() {
            @Override
            public void onStart() {

            }

            @Override
            public void onProgress(int progress) {
                // Progress is only logged; the script hears nothing until completion or error.
                Log.e(TAG,"onProgress:" + progress + "%");
            }

            @Override
            public void onComplete(String path) {
                Log.e(TAG,"onComplete:" + path);
                if (callback!=null){
                    JSONObject result = new JSONObject();
                    result.put("result",true);
                    result.put("data", path);
                    callback.invoke(result);
                }
            }

            // The error message is dropped; the script only sees result false with empty data.
            @Override
            public void onError(String msg) {
                if (callback!=null){
                    JSONObject result = new JSONObject();
                    result.put("result",false);
                    result.put("data", "");
                    callback.invoke(result);
                }
            }
        });
    }

    /**
     * Resolves both paths canonically so ".." and symbolic links are followed before comparing.
     * Appending the separator keeps a sibling like "cache2" from matching base "cache", and the
     * directory itself does not count as inside. Any IOException during resolution counts as
     * outside.
     */
    private static boolean isInsideDir(File dir, File file) {
        try {
            String base = dir.getCanonicalPath();
            String target = file.getCanonicalPath();
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Keeps the callback and starts ScanVinActivity for a result; the answer arrives later through
     * onActivityResult. Without an Activity context the caller is answered at once with result
     * false and a fixed error message.
     */
    @UniJSMethod(uiThread = true)
    public void startScanVin(JSONObject data, UniJSCallback callback) {
        this.callback = callback;
        // startActivityForResult exists only on Activity, which is why the context must be one
        // before the cast below.
        if (mUniSDKInstance!=null && mUniSDKInstance.getContext() instanceof Activity){
            Intent intent = new Intent(mUniSDKInstance.getContext(), ScanVinActivity.class);
            ((Activity)mUniSDKInstance.getContext()).startActivityForResult(intent, REQUEST_CODE_SCAN_VIN);
        }else if (callback!=null){
            JSONObject result = new JSONObject();
            result.put("result",false);
            result.put("data", "未知错误。");
            callback.invoke(result);
        }
    }


    /**
     * Same flow as startScanVin, but hands liveCode and recordInterval to ScanFaceActivity as
     * intent extras under those key names.
     */
    @UniJSMethod(uiThread = true)
    public void startScanFace(JSONObject data, UniJSCallback callback) {
        this.callback = callback;
        if (mUniSDKInstance!=null && mUniSDKInstance.getContext() instanceof Activity){
            String liveCode = data.getString("liveCode");
            // recordInterval is 6 when the key is absent.
            int recordInterval = data.containsKey("recordInterval") ? data.getInteger("recordInterval") : 6;
            Intent intent = new Intent(mUniSDKInstance.getContext(), ScanFaceActivity.class);
            intent.putExtra("liveCode", liveCode);
            intent.putExtra("recordInterval", recordInterval);
            ((Activity)mUniSDKInstance.getContext()).startActivityForResult(intent, REQUEST_CODE_SCAN_FACE);
        }else if (callback!=null){
            JSONObject result = new JSONObject();
            result.put("result",false);
            result.put("data", "未知错误。");
            callback.invoke(result);
        }
    }


    /**
     * Answers synchronously: Utilities.createVideoThumbnail takes the video path and time and
     * returns an image path, or null, which becomes result false with a failure message. No screen
     * is started, so onActivityResult plays no part.
     */
    @UniJSMethod(uiThread = true)
    public void snapshotVideo(JSONObject data, UniJSCallback callback) {
        this.callback = callback;
        if (mUniSDKInstance!=null && mUniSDKInstance.getContext() instanceof Activity){
            String path = data.getString("path");
            // getIntValue yields 0 when time is missing, so the thumbnail is then requested at
            // time 0.
            int time = data.getIntValue("time");
            String bitmapPath = Utilities.createVideoThumbnail(mUniSDKInstance.getContext(),path, time);
            if (bitmapPath!=null) {
                JSONObject result = new JSONObject();
                result.put("result",true);
                result.put("data", bitmapPath);
                if (callback!=null) callback.invoke(result);
            }else {
                JSONObject result = new JSONObject();
                result.put("result",false);
                result.put("data", "获取截图失败。");
                if (callback!=null) callback.invoke(result);
            }
        }else if (callback!=null){
            JSONObject result = new JSONObject();
            result.put("result",false);
            result.put("data", "未知错误。");
            callback.invoke(result);
        }
    }

    /**
     * Starts VideoCaptureActivity for a result; onActivityResult answers with the file path and an
     * isVideo flag.
     */
    @UniJSMethod(uiThread = true)
    public void startRecord(JSONObject data, UniJSCallback callback) {
        this.callback = callback;
        if (mUniSDKInstance!=null && mUniSDKInstance.getContext() instanceof Activity){
            Intent intent = new Intent(mUniSDKInstance.getContext(), VideoCaptureActivity.class);
            ((Activity)mUniSDKInstance.getContext()).startActivityForResult(intent, REQUEST_CODE_RECORD);
        }else if (callback!=null){
            JSONObject result = new JSONObject();
            result.put("result",false);
            result.put("data", "未知错误。");
            callback.invoke(result);
        }
    }

    /**
     * Routes by request code: for each of the three codes, RESULT_OK plus a file_path extra is
     * success and anything else, such as the user backing out, is reported as a cancel. Other
     * request codes are ignored, and the stored callback is not cleared after answering.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)  {
        // A start without a callback has nobody to answer.
        if (callback == null) return;
        if (requestCode == REQUEST_CODE_RECORD){
            if (resultCode == Activity.RESULT_OK && data.hasExtra("file_path")) {
                String filePath = data.getStringExtra("file_path");
                JSONObject result = new JSONObject();
                result.put("result",true);
                result.put("data", filePath);
                // Checks only the path suffix: "clip.mp4" gives true and "shot.jpg" gives false,
                // so the capture screen's returned file decides it.
                result.put("isVideo", filePath.endsWith("mp4"));
                callback.invoke(result);
            }else {
                JSONObject result = new JSONObject();
                result.put("result",false);
                result.put("data", "取消录制。");
                callback.invoke(result);
            }
        }else if (requestCode == REQUEST_CODE_SCAN_VIN){
            if (resultCode == Activity.RESULT_OK && data.hasExtra("file_path")) {
                String filePath = data.getStringExtra("file_path");
                JSONObject result = new JSONObject();
                result.put("result",true);
                result.put("data", filePath);
                callback.invoke(result);
            }else {
                JSONObject result = new JSONObject();
                result.put("result",false);
                result.put("data", "取消扫描。");
                callback.invoke(result);
            }
        }else if (requestCode == REQUEST_CODE_SCAN_FACE){
            if (resultCode == Activity.RESULT_OK && data.hasExtra("file_path")) {
                String filePath = data.getStringExtra("file_path");
                JSONObject result = new JSONObject();
                result.put("result",true);
                result.put("data", filePath);
                callback.invoke(result);
            }else {
                JSONObject result = new JSONObject();
                result.put("result",false);
                result.put("data", "取消扫描。");
                callback.invoke(result);
            }
        }
    }

    /**
     * Starts WebActivity with url and title in a Bundle under key_url and key_title, each empty
     * when absent. It is not started for a result, and the script gets no reply.
     */
    @UniJSMethod(uiThread = true)
    public void startWebView(JSONObject data, UniJSCallback callback) {
        if (mUniSDKInstance!=null && mUniSDKInstance.getContext() instanceof Activity){
            String url = data.containsKey("url") ? data.getString("url") : "";
            String title = data.containsKey("title") ? data.getString("title") : "";
            Intent intent = new Intent(mUniSDKInstance.getContext(), WebActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("key_url", url);
            bundle.putString("key_title", title);
            intent.putExtras(bundle);
            mUniSDKInstance.getContext().startActivity(intent);
        }
    }

    /**
     * Sends an action_finish broadcast; only receivers registered for that action react, so with
     * none registered nothing closes.
     */
    @UniJSMethod(uiThread = false)
    public void closeWebView() {
        if (mUniSDKInstance!=null && mUniSDKInstance.getContext() instanceof Activity){
            mUniSDKInstance.getContext().sendBroadcast(new Intent("action_finish"));
        }
    }

    /**
     * Replies with the LEVC_CHANNEL meta-data value, defaulting to "common". A missing key keeps
     * "common" through the lookup default; if the app has no meta-data at all, metaData is null,
     * the NullPointerException is caught and "common" stays. The reply carries no result key.
     */
    @UniJSMethod(uiThread = false)
    public void provideChannelName(JSONObject param, UniJSCallback callback) {
        JSONObject result = new JSONObject();
        result.put("data", "common");
        if (mUniSDKInstance!=null && mUniSDKInstance.getContext() instanceof Activity){
            try {
                ApplicationInfo info = mUniSDKInstance.getContext().getPackageManager().getApplicationInfo(mUniSDKInstance.getContext().getPackageName(), PackageManager.GET_META_DATA);
                String value = info.metaData.getString("LEVC_CHANNEL", "common");
                // An empty meta-data value is skipped so the default survives.
                if (!TextUtils.isEmpty(value)) {
                    result.put("data", value);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (callback!=null) callback.invoke(result);
    }

    /**
     * Replies with CacheUtils.getTotalCacheSize under data, or "0K" when there is no Activity
     * context.
     */
    @UniJSMethod(uiThread = false)
    public void provideCacheSize(JSONObject param, UniJSCallback callback) {
        JSONObject result = new JSONObject();
        result.put("data", "0K");
        if (mUniSDKInstance!=null && mUniSDKInstance.getContext() instanceof Activity){
            result.put("data", CacheUtils.getTotalCacheSize(mUniSDKInstance.getContext()));
        }
        if (callback!=null) callback.invoke(result);
    }

    /**
     * Clears through CacheUtils.clearAllCache and sends nothing back, so callers cannot tell when
     * it has finished.
     */
    @UniJSMethod(uiThread = false)
    public void cleanCache() {
        if (mUniSDKInstance!=null && mUniSDKInstance.getContext() instanceof Activity){
            CacheUtils.clearAllCache(mUniSDKInstance.getContext());
        }
    }


    /**
     * Starts Loggger with a listener; each string it passes is wrapped as data and sent with
     * invokeAndKeepAlive, so the one callback can fire many times.
     */
    @UniJSMethod(uiThread = false)
    public void initLogcat(JSONObject param, UniJSCallback callback) {
        Loggger.getInstance().start(s-> {
            JSONObject result = new JSONObject();
            result.put("data",s);
            if (callback!=null) callback.invokeAndKeepAlive(result);
        });
    }

    /**
     * Opens the LogcatActivity viewer and replies once with an empty object, keeping the callback
     * alive.
     */
    @UniJSMethod(uiThread = false)
    public void launchLogcat(JSONObject param, UniJSCallback callback) {
        LogcatActivity.launch(mUniSDKInstance.getContext());
        if (callback!=null) callback.invokeAndKeepAlive(new JSONObject());
    }


    /**
     * Shows a short toast with fixed text on the UI thread and takes no arguments.
     */
    @UniJSMethod(uiThread = true)
    public void test() {
        Toast.makeText(mUniSDKInstance.getContext(), "测试", Toast.LENGTH_SHORT).show();
    }

    /**
     * Shows the same toast, turns the given path into a content Uri under the app's file provider
     * authority and passes it to Utilities.getPath; whatever that returns, the script receives an
     * empty object.
     */
    @UniJSMethod(uiThread = true)
    public void base64(JSONObject data, UniJSCallback callback) {
        Toast.makeText(mUniSDKInstance.getContext(), "测试", Toast.LENGTH_SHORT).show();
        String filePath = data.getString("path");

        Uri uriToFile = DCloud_FileProvider.getUriForFile(mUniSDKInstance.getContext(), "com.brivotro.uniapp.dc.fileprovider", new File(filePath));
        Utilities.getPath(mUniSDKInstance.getContext(), uriToFile);

        if (callback!=null) callback.invokeAndKeepAlive(new JSONObject());

    }

}
