/*
 * Shows a title and a web page for the platform introduction; only webType 0, which is also the
 * default when the extra is missing, loads a page.
 */
package com.example.hushiandroid;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.tormelio.common.base.BaseActivity;

/**
 * 平台介绍(网页)
 */
public class PlatformActivity extends BaseActivity {

	private TextView platform_top_tv = null;
	private WebView about_webView = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.platform);
		platform_top_tv = (TextView) findViewById(R.id.platform_top_tv);
		about_webView = (WebView) findViewById(R.id.about_webView);
		// A plain WebViewClient keeps link navigation inside this view.
		about_webView.setWebViewClient(new WebViewClient());
		if (getIntent().getIntExtra("webType", 0) == 0) {	// 平台介绍
			platform_top_tv.setText(getString(R.string.about_platform_title));
			about_webView.loadUrl("http://app.example/platform.html");
		}
	}
}
