package com.talnora.android.followme;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.talnora.android.followme.idio2014.R;

/**
 * Base of the app's screens. The default content is two panes side by side (leftFragment and
 * rightFragment) that subclasses fill with fragments in initFragments, or replace with their own
 * layout. When setTimedAction was called, the time on screen is logged when the screen pauses.
 */
public class TimedDualPaneActivity extends AppCompatActivity {
	protected ActionBar actionBar;
	protected View leftFragment;
	protected View rightFragment;
	protected String leftFragmentTag = "";
	protected String rightFragmentTag = "";
	protected boolean logResumes = true;

	private String timedAction;
	private String secondaryId;
	private long resumeTime;

	/** The last resumed screen, used by speakText. */
	private static TimedDualPaneActivity resumedActivity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		actionBar = getSupportActionBar();
		setContentView(R.layout.dual_pane);
		leftFragment = findViewById(R.id.leftFragment);
		rightFragment = findViewById(R.id.rightFragment);
		initFragments();
	}

	/**
	 * Hook for subclasses that put fragments into the panes. It does nothing by default.
	 */
	public void initFragments() {}

	@Override
	protected void onResume() {
		super.onResume();
		resumedActivity = this;
		resumeTime = SystemClock.elapsedRealtime();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (logResumes && timedAction != null) {
			logTimeOnScreen(this, timedAction, secondaryId, resumeTime);
		}
	}

	/**
	 * Adds a userStatistics row for action with the seconds since resumeTime (elapsedRealtime).
	 */
	static void logTimeOnScreen(Context ctx, String action, String secondaryId, long resumeTime) {
		double seconds = (SystemClock.elapsedRealtime() - resumeTime) / 1000.0;
		UserDatabase.getDatabase(ctx).execSQL("INSERT INTO userStatistics (action, serverId, date, duration) VALUES (?, ?, ?, ?)",
				new Object[] {action, secondaryId, System.currentTimeMillis() / 1000, seconds});
	}

	public void setTimedAction(String action) {
		timedAction = action;
	}

	public void setTimedId(String id) {
		secondaryId = id;
	}

	public String getSecondaryId() {
		return secondaryId;
	}

	public Drawable getActionBarDrawable(int resId) {
		return Utils.getActionBarDrawable(this, resId, 20);
	}

	/**
	 * Announces the text through accessibility services, when they are enabled.
	 */
	public static void speakText(String text) {
		AccessibilityManager am = (AccessibilityManager) resumedActivity.getSystemService(Context.ACCESSIBILITY_SERVICE);
		if (am.isEnabled()) {
			AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_ANNOUNCEMENT);
			event.setPackageName(resumedActivity.getPackageName());
			event.setClassName(resumedActivity.getClass().getName());
			event.getText().add(text);
			am.sendAccessibilityEvent(event);
		}
	}

	public ListView getListView() {
		return (ListView) findViewById(android.R.id.list);
	}

	public void setListAdapter(ListAdapter adapter) {
		getListView().setAdapter(adapter);
	}
}
