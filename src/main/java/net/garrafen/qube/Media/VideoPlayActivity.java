/*
 * Plays a video page by loading the URL from the "intent_video_play_url" extra into a WebView with
 * JavaScript, plugins and multiple windows enabled. FullscreenChromeClient handles the page's
 * full-screen video requests. Back navigation first steps back through the WebView history before
 * leaving the activity, both in onBackPressed and in onKeyDown.
 */
package net.garrafen.qube.Media;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import net.garrafen.qube.BaseActivity;
import net.garrafen.qube.R;

public class VideoPlayActivity extends BaseActivity {
    private WebView webView;
    private String url;

    @Override
    public void onBackPressed() {
        // Relies on onCreate having set webView.
        if ( webView.canGoBack() ) {
            webView.goBack();
        }
        else {
            super.onBackPressed();
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_video_play);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);

        // Without the URL extra the activity finishes before webView is set up.
        if ( getIntent() != null && getIntent().hasExtra("intent_video_play_url") ) {
            url = getIntent().getStringExtra("intent_video_play_url");
        }
        else {
            finish();
            return;
        }

        webView = findViewById(R.id.wv_web_main);

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        webView.getSettings().setSupportMultipleWindows(true);

        // Loading starts before the clients are set.
        webView.loadUrl(url);

        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new FullscreenChromeClient(VideoPlayActivity.this));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A back key press is consumed here while there is history to go back to; otherwise
        // default handling runs.
        if ( keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack() ) {
            webView.goBack();

            return true;
        }

        return super.onKeyDown(keyCode, event);
    }
}
