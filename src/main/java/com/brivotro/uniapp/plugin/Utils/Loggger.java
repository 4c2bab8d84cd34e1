/*
 * Runs the logcat command on one background daemon thread and hands each line it prints to the
 * listener, until logcat's output ends. A read error is only logged. getInstance lazily makes one
 * shared instance under the class lock. Each start call launches its own logcat process and
 * thread, so two calls run two readers side by side.
 */
package com.brivotro.uniapp.plugin.Utils;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Follows the device log: every line logcat prints is handed to the listener on a background
 * thread, for as long as logcat runs.
 */
public class Loggger {
    private static final String TAG = Loggger.class.getSimpleName();
    private static Loggger instance;

    private Loggger() {
    }

    public static synchronized Loggger getInstance() {
        if (instance == null) {
            instance = new Loggger();
        }
        return instance;
    }

    public void start(OnLogListener listener) {
        Thread thread = new Thread(() -> {
            try {
                // With no arguments logcat prints the buffered log and then waits for new lines,
                // so readLine blocks instead of returning null while logcat keeps running.
                Process process = Runtime.getRuntime().exec("logcat");
                BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                String line;
                while ((line = reader.readLine()) != null) {
                    // onLog runs on the "logcat" thread, never on the main thread.
                    listener.onLog(line);
                }
                reader.close();
            } catch (IOException e) {
                Log.e(TAG, "logcat: " + e.getMessage());
            }
        }, "logcat");
        // This is a daemon thread, so a reader that may never finish does not hold up shutdown of
        // the VM.
        thread.setDaemon(true);
        thread.start();
    }

    public interface OnLogListener {
        void onLog(String line);
    }
}
