/*
 * Shows a screen without a title bar whose WebView loads Info.WebviewURL.
 */
package com.elnevex.radiosyiartauhid;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.elnevex.radiosyiartauhid.info.Info;

public class PskWebViewActivity extends Activity {

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.webview);

		WebView web = (WebView) findViewById(R.id.webView1);
		// With a plain WebViewClient, links open inside this view instead of being handed to
		// another app.
		web.setWebViewClient(new WebViewClient());
		web.loadUrl(Info.WebviewURL);
	}
}
