/*
 * Plays a live stream by loading, with JavaScript on, a fixed watch-page address built from the
 * "vid" extra.
 */
package com.zaldanix.zaldanix;

import android.os.Bundle;
import android.webkit.WebView;

/**
 * 插入网页播放直播
 */
public class LiveActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live);
        String url;
        WebView webView = (WebView) findViewById(R.id.id_webView);
        String vid = getIntent().getStringExtra("vid");
        webView.getSettings().setJavaScriptEnabled(true);
        // vid goes into the path as it is; a missing extra becomes the text "null".
        url = "http://live.polyv.net/watch/" + vid + ".htm";
        webView.loadUrl(url);
    }
}
