package com.brivotro.uniapp.plugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.alibaba.fastjson.JSON;

import io.dcloud.MainActivity;
import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The start (README): does the uni-app host's part on the Android device (Robolectric) and calls
 * the PluginModule method named by -Dcall with the JSON of -Djson, or starts -Dactivity.
 */
@RunWith(RobolectricTestRunner.class)
public class PluginHostExample {
    @Test
    public void run() throws Exception {
        String activity = System.getProperty("activity");
        if (activity != null) {
            Activity started = Robolectric.buildActivity(Class.forName(activity).asSubclass(Activity.class)).setup().get();
            System.out.println("started " + started.getClass().getName() + (started.isFinishing() ? " (finished)" : ""));
            return;
        }

        // The host starts the app through its launcher, then makes the page's module and component.
        MainActivity page = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).putExtra("appid", System.getProperty("appid", "__UNI__EXAMPLE"))).setup().get();
        UniSDKInstance instance = new UniSDKInstance(page);
        PluginModule module = new PluginModule();
        module.mUniSDKInstance = instance;
        JourneyComponent component = new JourneyComponent(instance, null, null);
        component.createView();
        System.out.println("component view: " + component.getHostView().getClass().getName());

        BlockingQueue<Object> payloads = new LinkedBlockingQueue<>();
        UniJSCallback callback = new UniJSCallback() {
            @Override
            public void invoke(Object data) {
                payloads.add(data);
            }

            @Override
            public void invokeAndKeepAlive(Object data) {
                payloads.add(data);
            }
        };
        String call = System.getProperty("call", "provideChannelName");
        for (Method method : PluginModule.class.getMethods()) {
            if (method.getName().equals(call) && method.isAnnotationPresent(UniJSMethod.class)) {
                Object[] args = method.getParameterCount() == 0 ? new Object[0]
                        : new Object[]{JSON.parseObject(System.getProperty("json", "{}")), callback};
                method.invoke(module, args);
            }
        }

        // Payloads that come later, such as a download's, are waited for until none comes for a while.
        long quiet = Long.getLong("wait", 3000);
        for (Object payload; (payload = payloads.poll(quiet, TimeUnit.MILLISECONDS)) != null; ) {
            System.out.println("callback: " + JSON.toJSONString(payload));
            // The device's files go with the run, so a file the call made is shown here.
            File file = new File(String.valueOf(((Map<?, ?>) payload).get("data")));
            if (file.isFile()) {
                byte[] bytes = Files.readAllBytes(file.toPath());
                System.out.printf("file: %d bytes, sha256 %064x%n", bytes.length,
                        new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(bytes)));
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent opened; (opened = shadowOf(page).getNextStartedActivity()) != null; ) {
            System.out.println("opened: " + opened.getComponent().getClassName() + " " + opened.getExtras());
        }
    }
}
