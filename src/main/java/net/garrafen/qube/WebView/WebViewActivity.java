package net.garrafen.qube.WebView;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import net.garrafen.qube.BaseActivity;
import net.garrafen.qube.MemberSession;
import net.garrafen.qube.R;
import net.garrafen.qube.network.ApiHelper;

/**
 * 웹 페이지 화면입니다.
 * Shows the page named by intent_webview_goto_target: 9 terms and 10 privacy from the assets, 19 the
 * banner link in intent_webview_banner_url, and the service's pages for 12 event, 13 notice list,
 * 14 one notice (its id kept in MemberSession.getPwdHintAnswer) and 16 the guide to making a QCC.
 */
public class WebViewActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);

        findViewById(R.id.ibtn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // An unknown case gives the bare API base, under which the service's pages sit.
        String base = ApiHelper.buildApiPath(-1);
        String url = "";
        int title = 0;
        switch (getIntent().getIntExtra("intent_webview_goto_target", 0)) {
            case 9:
                url = "file:///android_asset/terms.htm";
                title = R.string.activity_web_view_terms;
                break;
            case 10:
                url = "file:///android_asset/privicy.htm";
                title = R.string.activity_web_view_privacy;
                break;
            case 12:
                url = base + "/AppWeb/event.asp";
                title = R.string.activity_web_view_event;
                break;
            case 13:
                url = base + "/AppWeb/notice_list.asp";
                title = R.string.activity_web_view_notice;
                break;
            case 14:
                url = base + "/AppWeb/notice_view.asp?idx=" + MemberSession.getInstance().getPwdHintAnswer();
                title = R.string.activity_web_view_notice;
                break;
            case 16:
                url = base + "/AppWeb/qcc_guide.asp";
                title = R.string.activity_web_view_qcc_guide;
                break;
            case 19:
                url = getIntent().getStringExtra("intent_webview_banner_url");
                break;
        }
        if (title != 0) {
            ((TextView) findViewById(R.id.tv_web_view_title)).setText(title);
        }

        WebView wv = findViewById(R.id.wv_web_main);
        wv.getSettings().setJavaScriptEnabled(true);
        // Links open here rather than in a browser.
        wv.setWebViewClient(new WebViewClient());
        wv.loadUrl(url);
    }
}
