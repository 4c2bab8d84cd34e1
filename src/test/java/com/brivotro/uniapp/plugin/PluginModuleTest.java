/*
 * Drives PluginModule the way the uni-app page does. Each test builds a MainActivity under
 * Robolectric, attaches a UniSDKInstance to it, and calls a JS method with a fastjson object and a
 * callback. It then plays the screen that was opened and hands its result back through
 * onActivityResult. One-shot answers go to results and streamed answers go to kept; both are read
 * with a ten-second wait, because downloads and logcat answer from other threads. Permissions are
 * faked by editing the package's requested permissions, and HTTP goes to a local server that is
 * stopped after each test.
 */
package com.brivotro.uniapp.plugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.brivotro.uniapp.plugin.ocr.ScanFaceActivity;
import com.brivotro.uniapp.plugin.ocr.ScanVinActivity;
import com.brivotro.uniapp.plugin.recorder.RecordView;
import com.brivotro.uniapp.plugin.recorder.VideoCaptureActivity;
import com.brivotro.uniapp.plugin.tab.JourneyView;
import com.brivotro.uniapp.plugin.web.WebActivity;
import com.sun.net.httpserver.HttpServer;

import io.dcloud.MainActivity;
import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** PluginModule's JS methods as the uni-app page calls them, with the screens they open. */
@RunWith(RobolectricTestRunner.class)
public class PluginModuleTest {
    /**
     * Collects payloads passed to invoke, the final answer of a call.
     */
    private final BlockingQueue<JSONObject> results = new LinkedBlockingQueue<>();
    /**
     * Collects payloads passed to invokeAndKeepAlive, so a streamed or keep-alive answer can be
     * told apart from a final one.
     */
    private final BlockingQueue<JSONObject> kept = new LinkedBlockingQueue<>();
    /**
     * Each payload is cast to JSONObject, so a payload of any other type ends the test with a
     * ClassCastException.
     */
    private final UniJSCallback callback = new UniJSCallback() {
        @Override
        public void invoke(Object data) {
            results.add((JSONObject) data);
        }

        @Override
        public void invokeAndKeepAlive(Object data) {
            kept.add((JSONObject) data);
        }
    };
    private MainActivity page;
    private PluginModule module;
    private HttpServer server;

    @Before
    public void openPage() {
        // JUnit makes a new instance for every test, so each test gets a fresh page, module and
        // empty queues, and started intents from one test never reach the next.
        page = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("appid", "__UNI__TEST")).setup().get();
        module = new PluginModule();
        module.mUniSDKInstance = new UniSDKInstance(page);
    }

    @After
    public void stopServer() {
        // Only tests that called serve have a server. stop(0) closes it without waiting for open
        // exchanges.
        if (server != null) server.stop(0);
    }

    private static JSONObject json(Object... pairs) {
        JSONObject object = new JSONObject();
        // Arguments alternate key and value. For example, json("url", u, "fileName", "f.bin")
        // gives two entries.
        for (int i = 0; i < pairs.length; i += 2) object.put((String) pairs[i], pairs[i + 1]);
        return object;
    }

    private static JSONObject poll(BlockingQueue<JSONObject> queue) throws InterruptedException {
        // The ten seconds cover answers sent from background threads. A null after the wait fails
        // with "no callback".
        JSONObject result = queue.poll(10, TimeUnit.SECONDS);
        assertNotNull("no callback", result);
        return result;
    }

    private static void assertResult(JSONObject result, boolean ok, Object data) {
        // getBooleanValue yields false when "result" is missing, so a payload without it reads as
        // a failure.
        assertEquals(ok, result.getBooleanValue("result"));
        assertEquals(data, result.get("data"));
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Starts the screen the module asked the page for, with that request code. */
    private <T extends Activity> T openScreen(Class<T> screen, int requestCode) {
        // Robolectric records startActivityForResult on the page instead of launching anything.
        // The next recorded start must name this screen and use this request code.
        ShadowActivity.IntentForResult started = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(screen.getName(), started.intent.getComponent().getClassName());
        assertEquals(requestCode, started.requestCode);
        // The screen is built from the very intent the module sent, so it sees the extras exactly
        // as set.
        return Robolectric.buildActivity(screen, started.intent).setup().get();
    }

    /** The host hands the screen's result to the module. */
    private JSONObject handBack(Activity screen, int requestCode) throws InterruptedException {
        // The screen must already have finished itself before its result is read.
        assertTrue(screen.isFinishing());
        // Passes the result code and intent the screen set, as the host would.
        module.onActivityResult(requestCode, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        return poll(results);
    }

    /** The user answers the permission dialog the screen asked for. */
    private static void answerPermissions(Activity screen, int answer) {
        ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        // These are the extras Android's requestPermissions puts on the intent it starts. Their
        // names drive how many answers are made.
        String[] asked = request.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        int[] answers = new int[asked.length];
        java.util.Arrays.fill(answers, answer);
        // An answer of 0 is PERMISSION_GRANTED and -1 is denied. A grant also lists the
        // permissions in the package, so later permission checks agree with the dialog.
        if (answer == 0) grantAll();
        // Delivers the answers as the activity result of the permission request, the same way the
        // platform returns them.
        shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", answers));
    }

    private static PackageInfo packageInfo() {
        // Robolectric's PackageManager reports a permission as granted when it appears in this
        // package's requestedPermissions.
        return shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo("com.brivotro.uniapp");
    }

    private static void revokeAll() {
        // Only INTERNET is left, so the camera and microphone checks fail and a screen has to ask.
        packageInfo().requestedPermissions = new String[]{Manifest.permission.INTERNET};
    }

    private static void grantAll() {
        packageInfo().requestedPermissions = new String[]{Manifest.permission.INTERNET, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
    }

    private void serve(String path, int status, byte[] body) throws IOException {
        // Port 0 lets the system pick a free port; url reads it back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(path, exchange -> {
            // The declared length equals the body size, so the downloader knows the total and
            // reports progress.
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Test
    public void startDownloadSavesTheFileInTheCacheDir() throws Exception {
        // 100000 bytes take several 8192-byte reads. The fixed seed makes the bytes the same on
        // every run.
        byte[] body = new byte[100_000];
        new java.util.Random(7).nextBytes(body);
        serve("/f.bin", 200, body);

        module.startDownload(json("url", url("/f.bin"), "fileName", "f.bin"), callback);

        JSONObject result = poll(results);
        // The expected path shows the module saving fileName inside the page's cache directory.
        assertResult(result, true, new File(page.getCacheDir(), "f.bin").getPath());
        assertArrayEquals(body, Files.readAllBytes(new File(result.getString("data")).toPath()));
    }

    @Test
    public void startDownloadFailsOnAnHttpErrorABadUrlAndANameOutsideTheCacheDir() throws Exception {
        serve("/missing", 404, "not found".getBytes());
        module.startDownload(json("url", url("/missing"), "fileName", "m.bin"), callback);
        // A failed download answers with false and an empty string, and a 404 leaves no file
        // behind.
        assertResult(poll(results), false, "");
        assertFalse(new File(page.getCacheDir(), "m.bin").exists());

        // A URL without a scheme also fails.
        module.startDownload(json("url", "no-scheme", "fileName", "u.bin"), callback);
        assertResult(poll(results), false, "");

        // "../x" would leave the cache directory and "" names no file. Both must be refused.
        for (String fileName : new String[]{"../x", ""}) {
            module.startDownload(json("url", url("/missing"), "fileName", fileName), callback);
            // poll without a wait means the refusal has to be queued before startDownload returns,
            // with no background thread involved.
            assertResult(results.poll(), false, "");
        }
        // Nothing may appear in the cache directory's parent.
        assertFalse(new File(page.getCacheDir().getParentFile(), "x").exists());
    }

    @Test
    public void startScanVinReturnsThePhotoCroppedToTheFrame() throws Exception {
        module.startScanVin(json(), callback);
        // VIN scanning uses request code 1001.
        ScanVinActivity screen = openScreen(ScanVinActivity.class, 1001);
        View frame = screen.findViewById(R.id.ivFrame);

        screen.findViewById(R.id.btnCapture).performClick();
        // idle(0) runs the tasks queued on the main looper, letting the capture finish and the
        // screen close.
        idle(0);

        JSONObject result = handBack(screen, 1001);
        Bitmap photo = BitmapFactory.decodeFile(result.getString("data"));
        // The portrait photo is 1200 px wide on a 320 px wide screen.
        assertEquals((int) (frame.getWidth() * 1200 / 320f), photo.getWidth());
        assertEquals((int) (frame.getHeight() * 1200 / 320f), photo.getHeight());
    }

    @Test
    public void scanScreensAnswerCancelWhenLeftOrRefusedAndUnknownErrorWithoutAnActivity() throws Exception {
        module.startScanVin(json(), callback);
        openScreen(ScanVinActivity.class, 1001).findViewById(R.id.btnBack).performClick();
        // The host reports a cancel with a null intent, and the module answers with the cancel
        // text.
        module.onActivityResult(1001, Activity.RESULT_CANCELED, null);
        assertResult(poll(results), false, "取消扫描。");

        revokeAll();
        module.startScanFace(json("liveCode", "1234"), callback);
        ScanFaceActivity face = openScreen(ScanFaceActivity.class, 1002);
        // A denial shows the refusal toast; the face screen then closes and is treated as a
        // cancelled scan.
        answerPermissions(face, -1);
        assertEquals("您拒绝了授权", ShadowToast.getTextOfLatestToast());
        assertResult(handBack(face, 1002), false, "取消扫描。");

        PluginModule detached = new PluginModule();
        // The instance wraps the Application, not an Activity, so no screen can be started and the
        // module answers with its unknown-error text.
        detached.mUniSDKInstance = new UniSDKInstance(RuntimeEnvironment.getApplication());
        detached.startScanVin(json(), callback);
        assertResult(poll(results), false, "未知错误。");
    }

    @Test
    public void startScanFaceShowsTheCodeAndRecordsForTheInterval() throws Exception {
        // Face scanning uses request code 1002. recordInterval 2 is matched by the waits below:
        // the screen is still open after 1.5 s and closed by 2.5 s.
        module.startScanFace(json("liveCode", "5821", "recordInterval", 2), callback);
        ScanFaceActivity screen = openScreen(ScanFaceActivity.class, 1002);
        // Each of the four digits of liveCode sits in its own TextView.
        assertEquals("5821", "" + ((TextView) screen.findViewById(R.id.tvNum1)).getText() + ((TextView) screen.findViewById(R.id.tvNum2)).getText()
                + ((TextView) screen.findViewById(R.id.tvNum3)).getText() + ((TextView) screen.findViewById(R.id.tvNum4)).getText());

        screen.findViewById(R.id.btnStart).performClick();
        // llAction shows as soon as recording starts.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.llAction).getVisibility());
        idle(1500);
        assertFalse(screen.isFinishing());
        idle(1000);

        JSONObject result = handBack(screen, 1002);
        assertTrue(result.getString("data").endsWith(".mp4"));
        assertTrue(new File(result.getString("data")).exists());
    }

    @Test
    public void startScanFaceWithoutLiveCodeClosesAtOnce() {
        module.startScanFace(json("recordInterval", 3), callback);
        // Without a liveCode the screen finishes during setup, before any interaction.
        assertTrue(openScreen(ScanFaceActivity.class, 1002).isFinishing());
    }

    @Test
    public void snapshotVideoSavesTheFrameAtTheTimeOrFails() throws Exception {
        Bitmap frame = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        // The frame is stored at 2,000,000 µs. The call below passes time 2000 in milliseconds,
        // which reaches the retriever as 2000 × 1000 µs.
        ShadowMediaMetadataRetriever.addFrame("/sdcard/v.mp4", 2_000_000L, frame);

        module.snapshotVideo(json("path", "/sdcard/v.mp4", "time", 2000), callback);
        JSONObject result = poll(results);
        assertTrue(result.getBooleanValue("result"));
        assertEquals(64, BitmapFactory.decodeFile(result.getString("data")).getWidth());

        // A path with no registered frame yields no bitmap, so the call fails with its screenshot
        // message.
        module.snapshotVideo(json("path", "/sdcard/none.mp4", "time", 2000), callback);
        assertResult(poll(results), false, "获取截图失败。");
    }

    /** Holds the record button for the given time and lets it go. */
    private static void hold(View button, long millis) {
        // Down and up land on the same point of the button. Idling in between lets the recorder's
        // timed work run for the hold.
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        idle(millis);
        button.dispatchTouchEvent(MotionEvent.obtain(0, millis, MotionEvent.ACTION_UP, 10, 10, 0));
        idle(0);
    }

    @Test
    public void startRecordReturnsTheVideoOfAHoldOfThreeSecondsOrMore() throws Exception {
        // Every media source reports 3000 ms, which is why the duration label below reads 00:03.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        revokeAll();
        module.startRecord(json(), callback);
        VideoCaptureActivity screen = openScreen(VideoCaptureActivity.class, 1000);
        // Granting the permissions is what makes the screen show its RecordView.
        answerPermissions(screen, 0);
        SurfaceView surface = screen.findViewById(R.id.surfaceView);
        SurfaceHolder holder = surface.getHolder();
        // The device makes the surface, as it does when the screen shows.
        RecordView recordView = (RecordView) shadowOf(surface).getFakeSurfaceHolder().getCallbacks().iterator().next();
        recordView.surfaceCreated(holder);

        // A 1.5 s hold is rejected with the too-short toast, and the bar stays hidden.
        hold(screen.findViewById(R.id.pbCapture), 1500);
        assertEquals("录制时间过短", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, screen.findViewById(R.id.llBar).getVisibility());

        idle(1000);
        // A 3.5 s hold is accepted, and the bar shows with the duration.
        hold(screen.findViewById(R.id.pbCapture), 3500);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.llBar).getVisibility());
        assertEquals("时长 00:03", ((TextView) screen.findViewById(R.id.tvDuration)).getText().toString());
        screen.findViewById(R.id.btnDone).performClick();
        // The camera field is private. Reflection reads it so the test can check that
        // surfaceDestroyed released it.
        java.lang.reflect.Field camera = RecordView.class.getDeclaredField("camera");
        camera.setAccessible(true);
        android.hardware.Camera opened = (android.hardware.Camera) camera.get(recordView);
        recordView.surfaceDestroyed(holder);
        assertTrue(shadowOf(opened).isReleased());

        JSONObject result = handBack(screen, 1000);
        // The recording is always answered under the name videoCache.mp4, together with isVideo
        // true.
        assertTrue(result.getString("data").endsWith("/videoCache.mp4"));
        assertTrue(result.getBooleanValue("isVideo"));

        module.onActivityResult(1000, Activity.RESULT_CANCELED, null);
        // A cancelled recording (code 1000) gets its own cancel text, distinct from the scans'
        // text.
        assertResult(poll(results), false, "取消录制。");
    }

    @Test
    public void callsWithoutACallbackStillDoTheirWork() throws Exception {
        module.snapshotVideo(json("path", "/sdcard/none.mp4", "time", 2000), null);
        module.provideChannelName(json(), null);
        module.provideCacheSize(json(), null);
        module.base64(json("path", new File(page.getFilesDir(), "p.txt").getPath()), null);
        module.launchLogcat(json(), null);
        assertEquals(org.skyfox.logviewer.LogcatActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());

        module.startScanVin(json(), null);
        ScanVinActivity screen = openScreen(ScanVinActivity.class, 1001);
        screen.findViewById(R.id.btnBack).performClick();
        module.onActivityResult(1001, Activity.RESULT_CANCELED, null);
        // The module must handle onActivityResult without a callback to answer.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void startWebViewShowsTheUrlAndCloseWebViewFinishesIt() {
        module.startWebView(json("url", "https://example.org/a", "title", "行程"), callback);
        Intent intent = shadowOf(page).getNextStartedActivity();
        WebActivity web = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
        WebView webView = (WebView) ((android.view.ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("https://example.org/a", shadowOf(webView).getLastLoadedUrl());
        assertEquals("行程", web.getTitle().toString());

        // closeWebView closes the page through the finish broadcast. idle(0) lets the main looper
        // deliver it.
        module.closeWebView();
        idle(0);
        assertTrue(web.isFinishing());
    }

    @Test
    public void provideChannelNameReadsTheMetaDataOrSaysCommon() throws Exception {
        Bundle metaData = packageInfo().applicationInfo.metaData;
        // The channel comes from the LEVC_CHANNEL meta-data. With no meta-data at all, the answer
        // falls back to "common".
        metaData.putString("LEVC_CHANNEL", "huawei");
        module.provideChannelName(json(), callback);
        assertEquals("huawei", poll(results).get("data"));

        packageInfo().applicationInfo.metaData = null;
        module.provideChannelName(json(), callback);
        assertEquals("common", poll(results).get("data"));
    }

    @Test
    public void provideCacheSizeCountsBothCacheDirsAndCleanCacheEmptiesThem() throws Exception {
        // Cleaning first removes files left from earlier calls, so empty caches give "0K".
        module.cleanCache();
        module.provideCacheSize(json(), callback);
        assertEquals("0K", poll(results).get("data"));

        File inner = new File(page.getCacheDir(), "a/b.bin");
        inner.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(inner)) {
            // 12 × 1024 = 12288 bytes give 12.00 KB.
            out.write(new byte[12 * 1024]);
        }
        module.provideCacheSize(json(), callback);
        assertEquals("12.00KB", poll(results).get("data"));

        try (FileOutputStream out = new FileOutputStream(new File(page.getExternalCacheDir(), "c.bin"))) {
            // 12288 + 1572864 = 1585152 bytes, which is 1548 KB, which is 1.5117 MB, rounded
            // half-up to "1.51MB". The sum shows both cache directories are counted.
            out.write(new byte[1536 * 1024]);
        }
        module.provideCacheSize(json(), callback);
        assertEquals("1.51MB", poll(results).get("data"));

        module.cleanCache();
        // Only the contents go; the cache directories themselves remain.
        assertEquals(0, page.getCacheDir().list().length);
        assertEquals(0, page.getExternalCacheDir().list().length);
    }

    @Test
    public void initLogcatHandsOnEveryLogLine() throws Exception {
        // initLogcat streams every log line through invokeAndKeepAlive, so lines arrive in kept.
        module.initLogcat(json(), callback);
        Log.e("LogcatTest", "first line");
        Log.w("LogcatTest", "second line");

        StringBuilder seen = new StringBuilder();
        while (!seen.toString().contains("W/LogcatTest: second line")) seen.append(poll(kept).getString("data")).append('\n');
        assertTrue(seen.toString().contains("E/LogcatTest: first line"));
    }

    @Test
    public void launchLogcatListsTheDeviceLog() throws Exception {
        Log.e("LaunchTest", "shown line");
        module.launchLogcat(json(), callback);
        // launchLogcat answers with an empty keep-alive payload and only opens the viewer.
        assertTrue(poll(kept).isEmpty());

        Activity logcat = Robolectric.buildActivity(org.skyfox.logviewer.LogcatActivity.class, shadowOf(page).getNextStartedActivity()).setup().get();
        ListView list = (ListView) ((android.view.ViewGroup) logcat.findViewById(android.R.id.content)).getChildAt(0);
        boolean found = false;
        // Each list item is one log line in the form "E/Tag: message".
        for (int i = 0; i < list.getCount(); i++) found |= "E/LaunchTest: shown line".equals(list.getItemAtPosition(i));
        assertTrue(found);
    }

    @Test
    public void testAndBase64ShowTheToastAndBase64ResolvesTheFile() throws Exception {
        module.test();
        assertEquals("测试", ShadowToast.getTextOfLatestToast());
        // Clearing the toasts makes sure the next check sees base64's own toast, not the one from
        // test().
        ShadowToast.reset();

        File file = new File(page.getFilesDir(), "p.txt");
        Files.write(file.toPath(), "x".getBytes());
        module.base64(json("path", file.getPath()), callback);
        assertEquals("测试", ShadowToast.getTextOfLatestToast());
        // base64 answers with an empty keep-alive payload.
        assertTrue(poll(kept).isEmpty());
    }

    @Test
    public void journeyComponentGivesTheHostAJourneyView() {
        JourneyComponent component = new JourneyComponent(module.mUniSDKInstance, null, null);
        component.createView();
        // The host view must be a JourneyView built on the page's activity.
        assertEquals(page, ((JourneyView) component.getHostView()).getContext());
    }
}
