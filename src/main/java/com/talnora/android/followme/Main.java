package com.talnora.android.followme;

/** The dashboard when the show's "screens" feature is off: the dashboard row without the screen list. */
public class Main extends ScreenRenderer {

	@Override
	protected String screenName() {
		return "dashboard";
	}
}
