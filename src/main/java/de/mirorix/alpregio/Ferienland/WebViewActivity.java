package de.mirorix.alpregio.Ferienland;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

/**
 * Shows a web page (http, https, feed) or, for file://<name>, the asset <name>.
 */
public class WebViewActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webview);
		((TextView) findViewById(R.id.webViewHeader)).setText(getIntent().getStringExtra("headerText"));

		// The url extra must be set; startsWith is called on it directly.
		String url = getIntent().getStringExtra("url");
		if (url.startsWith("file://")) {
			url = "file:///android_asset/" + url.substring("file://".length());
		} else if (url.startsWith("feed://")) {
			url = "http://" + url.substring("feed://".length());
		}

		WebView webView = (WebView) findViewById(R.id.webView);
		// Links open in this view, not in the browser.
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(url);
	}
}
