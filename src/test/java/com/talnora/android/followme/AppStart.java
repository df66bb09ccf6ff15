package com.talnora.android.followme;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start runner (README: mvn -q test -Dtest=AppStart), left out of the test suite: starts LaunchScreen as
 * on a fresh install, answers the show dialog with test-show2 (or -Dshow=...), waits for the sync, opens the
 * dashboard and each of its links, and prints every screen it reaches, with a PNG under target/screens/.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends AppTest {
	private int shot;

	@Test
	public void start() throws Exception {
		LaunchScreen launch = Robolectric.buildActivity(LaunchScreen.class).setup().get();
		AlertDialog dialog = waitForDialog();
		String show = System.getProperty("show", "test-show2");
		System.out.println("Show dialog: \"" + dialog.getWindow().getAttributes().getTitle() + "\", typed: " + show);
		((EditText) dialog.findViewById(com.talnora.android.followme.idio2014.R.id.username)).setText(show);
		click(dialog, AlertDialog.BUTTON_POSITIVE);
		print(launch);
		Intent dashboard = waitForStart(launch);
		Activity screen = open(dashboard);
		String html = print(screen);
		Matcher links = Pattern.compile("href=\"([^\"]+)\"").matcher(html == null ? "" : html);
		while (links.find()) {
			System.out.println("== link " + links.group(1));
			FMUriLauncher.launchUri(screen, android.net.Uri.parse(links.group(1)));
			Intent next = shadowOf(screen).getNextStartedActivity();
			if (next == null) continue;
			try {
				print(open(next));
			} catch (Throwable e) {
				System.out.println("   failed: " + e);
			}
		}
	}

	private static Activity open(Intent intent) throws Exception {
		return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
	}

	/** Prints the screen's activity, title, visible texts and loaded HTML; saves its PNG. Returns the HTML. */
	private String print(Activity activity) throws Exception {
		waitFor(() -> true);
		View root = activity.getWindow().getDecorView();
		List<String> texts = new ArrayList<String>();
		String[] html = {null};
		collect(root, texts, html);
		CharSequence title = activity instanceof AppCompatActivity && ((AppCompatActivity) activity).getSupportActionBar() != null
				? ((AppCompatActivity) activity).getSupportActionBar().getTitle() : activity.getTitle();
		System.out.println("== " + activity.getClass().getSimpleName() + " \"" + title + "\"");
		System.out.println("   texts: " + texts);
		if (html[0] != null) System.out.println("   html: " + html[0].replaceAll("\\s+", " "));
		File dir = new File("target/screens");
		dir.mkdirs();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File(dir, String.format("%02d-%s.png", ++shot, activity.getClass().getSimpleName()));
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("   png: " + png);
		return html[0];
	}

	private static void collect(View v, List<String> texts, String[] html) {
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) texts.add(((TextView) v).getText().toString());
		if (v instanceof WebView && shadowOf((WebView) v).getLastLoadDataWithBaseURL() != null) html[0] = shadowOf((WebView) v).getLastLoadDataWithBaseURL().data;
		if (v instanceof WebView && html[0] == null && shadowOf((WebView) v).getLastLoadedUrl() != null) html[0] = "url " + shadowOf((WebView) v).getLastLoadedUrl();
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), texts, html);
		}
	}
}
