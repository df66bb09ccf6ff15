/*
 * Shows an OPLFragment in the left pane under an Online Profile Login title, with the right pane
 * hidden.
 */
package com.talnora.android.followme;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.talnora.android.followme.idio2014.R;

public class OPLActivity extends TimedDualPaneActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		actionBar.setTitle(SyncEngine.localizeString(this, "Online Profile Login"));
	}

	@Override
	public void initFragments() {
		super.initFragments();
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();

		OPLFragment newFragment = new OPLFragment();

		ft.replace(R.id.leftFragment, newFragment, "OPLFragment");
		leftFragmentTag = "OPLFragment";
		ft.addToBackStack(null);
		ft.commit();
		rightFragment.setVisibility(View.GONE);

	}

	@Override
	public void onBackPressed() {
		finish();
	}

}
