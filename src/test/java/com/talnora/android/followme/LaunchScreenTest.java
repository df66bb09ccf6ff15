package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.talnora.android.followme.idio2014.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LaunchScreenTest extends AppTest {

	@Test
	public void startSyncsTheShowAndOpensTheDashboard() {
		Intent dashboard = syncedShow();
		assertEquals(ScreenRenderer.class.getName(), dashboard.getComponent().getClassName());
		assertEquals("dashboard", dashboard.getStringExtra("name"));
		assertTrue(FMDatabase.isValidDatabase(LaunchScreen.getContext()));

		ScreenRenderer screen = Robolectric.buildActivity(ScreenRenderer.class, dashboard).setup().get();
		WebView web = (WebView) screen.findViewById(R.id.webview);
		String html = shadowOf(web).getLastLoadDataWithBaseURL().data;
		assertTrue(html, html.contains("idio2014://exhibitors"));
	}
}
