/*
 * Reads the Video from the intent, uses its title as the window title and loads YouTube's embed
 * page for its code in a WebView that fills the activity.
 */
package com.vv.nepalisong;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import com.vv.nepalisong.model.Video;

/**
 * Plays the video handed over under getString(R.string.video) in YouTube's embedded player.
 */
public class VideoPlayActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Video video = (Video) getIntent().getSerializableExtra(getString(R.string.video));
        setTitle(video.getTitle());
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        setContentView(webView);
        webView.loadUrl("https://www.youtube.com/embed/" + video.getVideoCode());
    }
}
