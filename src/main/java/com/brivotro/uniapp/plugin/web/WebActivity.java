/*
 * Loads the extras' URL into a JavaScript-enabled WebView, sets the title from the extras, and
 * registers a receiver for ACTION_FINISH that closes the screen. The receiver is registered in
 * onCreate and unregistered in onDestroy. These two must stay paired, because unregistering a
 * receiver that was never registered throws.
 */
package com.brivotro.uniapp.plugin.web;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows the page at key_url under the title key_title, and closes on an "action_finish"
 * broadcast.
 */
public class WebActivity extends AppCompatActivity {
    public static final String KEY_URL = "key_url";
    public static final String KEY_TITLE = "key_title";
    public static final String ACTION_FINISH = "action_finish";

    private final BroadcastReceiver finishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getIntent().getStringExtra(KEY_TITLE));

        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps links that are followed inside this WebView rather than
        // handing them to another app.
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        webView.loadUrl(getIntent().getStringExtra(KEY_URL));

        IntentFilter filter = new IntentFilter(ACTION_FINISH);
        // From Android 13 a dynamically registered receiver must declare whether it is exported.
        // RECEIVER_NOT_EXPORTED means only broadcasts from this app can close the screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(finishReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(finishReceiver, filter);
        }
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(finishReceiver);
        super.onDestroy();
    }
}
