package com.talnora.android.followme;

import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Base of the app's fragments. When setTimedAction was called, the time on screen is logged when
 * the fragment pauses.
 */
public class TimedFragment extends Fragment {
	protected AppCompatActivity activity;
	protected ActionBar actionBar;
	protected View parentView;

	private String timedAction;
	private long resumeTime;

	@Override
	public void onAttach(Context ctx) {
		super.onAttach(ctx);
		activity = (AppCompatActivity) ctx;
		actionBar = activity.getSupportActionBar();
	}

	/**
	 * Inflates layoutId into parentView and returns it.
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState, int layoutId) {
		parentView = inflater.inflate(layoutId, container, false);
		return parentView;
	}

	@Override
	public void onResume() {
		super.onResume();
		resumeTime = SystemClock.elapsedRealtime();
	}

	@Override
	public void onPause() {
		super.onPause();
		if (timedAction != null) {
			TimedDualPaneActivity.logTimeOnScreen(activity, timedAction, getSecondaryId(), resumeTime);
		}
	}

	public void setTimedAction(String action) {
		timedAction = action;
	}

	/**
	 * The id the host screen was given with setTimedId.
	 */
	public String getSecondaryId() {
		if (activity instanceof TimedDualPaneActivity) {
			return ((TimedDualPaneActivity) activity).getSecondaryId();
		}
		return null;
	}
}
