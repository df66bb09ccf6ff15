package com.talnora.android.followme;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * The WebView the app's layouts use.
 */
public class WebViewMod extends WebView {

	public WebViewMod(Context ctx) {
		super(ctx);
	}

	public WebViewMod(Context ctx, AttributeSet attrs) {
		super(ctx, attrs);
	}

	public WebViewMod(Context ctx, AttributeSet attrs, int defStyle) {
		super(ctx, attrs, defStyle);
	}
}
