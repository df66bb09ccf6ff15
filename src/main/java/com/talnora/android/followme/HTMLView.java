package com.talnora.android.followme;

import android.os.Bundle;

import com.talnora.android.followme.idio2014.R;

/**
 * Shows the page of the "url" extra, titled with the "title" extra. The layout also holds an
 * image (R.id.image, hidden) for subclasses.
 */
public class HTMLView extends FMTemplateTheme {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webview_no_actionbar);
		webView = (WebViewMod) findViewById(R.id.webview);
		webView.setWebViewClient(new HTMLViewWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setAllowFileAccess(true);

		String title = getIntent().getStringExtra("title");
		if (title != null) {
			actionBar.setTitle(title);
		}
		String url = getIntent().getStringExtra("url");
		if (url != null) {
			webView.loadUrl(url);
		}
	}
}
