/*
 * Shows a local HTML page from the app's assets in a WebView, with a close button that finishes
 * the activity.
 */
package net.garrafen.qube.WebView;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import net.garrafen.qube.BaseActivity;
import net.garrafen.qube.R;

public class TermsWebActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web_terms);

		findViewById(R.id.ibtn_close)
			.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});

		String page = "file:///android_asset/terms.htm";
		WebView wv = findViewById(R.id.wv_web_main);
		wv.loadUrl(page);
	}
}
