package com.talnora.android.followme;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.DrawableInflater;
import android.os.Looper;
import android.widget.EditText;

import java.lang.reflect.Constructor;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import stubs.ShowServer;

/** Base of the app's tests: the stand-in server, waiting on the main looper, and a synced test-show2. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	/**
	 * Resources that the support library makes load framework drawables through the JVM's class loader (android-all is
	 * on the class path), not the sandbox's, so the progress spinner would not inflate: its sandbox class is registered.
	 */
	@Before
	public void startServer() throws Exception {
		String spinner = "com.android.internal.graphics.drawable.AnimationScaleListDrawable";
		Map<String, Constructor<?>> constructors = ReflectionHelpers.getStaticField(DrawableInflater.class, "CONSTRUCTOR_MAP");
		constructors.put(spinner, Class.forName(spinner).getConstructor());
		ShowServer.start();
		SyncEngine.cancelled = false;
		SyncEngine.clearShowRecordCache();
		FMDatabase.resetDatabase();
		UserDatabase.resetDatabase();
	}

	/** Runs the main looper until the condition holds or 20 s have passed. */
	public static <T> T waitFor(Callable<T> condition) {
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				T value = condition.call();
				if (value != null && !Boolean.FALSE.equals(value)) return value;
				Thread.sleep(20);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		fail("timed out");
		return null;
	}

	public static AlertDialog waitForDialog() {
		return waitFor(() -> {
			AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
			return d != null && d.isShowing() ? d : null;
		});
	}

	public static Intent waitForStart(Activity activity) {
		return waitFor(() -> shadowOf(activity).getNextStartedActivity());
	}

	/** Clicks a dialog's button and runs the main looper, which delivers the click. */
	public static void click(AlertDialog dialog, int button) {
		ShadowAlertDialog.reset();
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Starts LaunchScreen as the launcher does on a fresh install and answers the show dialog with abbr. */
	public static LaunchScreen launch(String abbr) {
		LaunchScreen screen = Robolectric.buildActivity(LaunchScreen.class).setup().get();
		AlertDialog dialog = waitForDialog();
		((EditText) dialog.findViewById(com.talnora.android.followme.idio2014.R.id.username)).setText(abbr);
		click(dialog, AlertDialog.BUTTON_POSITIVE);
		return screen;
	}

	/** A fresh install synced with test-show2, up to the dashboard intent. */
	public static Intent syncedShow() {
		LaunchScreen screen = launch("test-show2");
		Intent dashboard = waitForStart(screen);
		// wait until the screen is done and leave no other started intent behind
		waitFor(() -> screen.isFinishing());
		while (shadowOf(screen).getNextStartedActivity() != null);
		return dashboard;
	}
}
