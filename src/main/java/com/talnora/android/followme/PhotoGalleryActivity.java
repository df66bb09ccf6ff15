package com.talnora.android.followme;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

public class PhotoGalleryActivity extends TimedDualPaneActivity {
	public static DisplayImageOptions getGalleryDisplayImageOptions() {
		return null;
	}

	public void refreshPhotos() {
	}

	public void dismissProgressDialog() {
	}

	public void pullUp() {
	}

	public void itemClicked(int position) {
	}

	public void cameraIconPressed() {
	}

	public void photoFlagged(int position, int type) {
	}
}
