/*
 * Full-screen view of one gallery photo. It shows or hides the caption line first. It then loads
 * the image URL asynchronously through ImageLoader with the gallery's display options, and hides
 * the loading panel once the load has ended.
 */
package com.talnora.android.followme;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.talnora.android.followme.idio2014.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

/**
 * One photo of the HTML gallery (Photos): the image of the "img" extra, with the "caption" extra
 * below it unless that is empty or the text "null".
 */
public class Photo extends TimedDualPaneActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.item_pager_image);

		String caption = getIntent().getStringExtra("caption");
		TextView captionTv = (TextView) findViewById(R.id.photoCaption);
		// The caption is hidden when it is null, empty or the literal text "null". GONE also frees
		// the space it would take.
		if (caption != null && caption.length() > 0 && !caption.equals("null")) {
			captionTv.setText(caption);
		} else {
			captionTv.setVisibility(View.GONE);
		}

		final View loadingPanel = findViewById(R.id.loadingPanel);
		ImageLoader imageLoader = ImageLoader.getInstance();
		// Set up with the default configuration before the first displayImage call of this screen.
		imageLoader.init(ImageLoaderConfiguration.createDefault(this));
		imageLoader.displayImage(getIntent().getStringExtra("img"), (ImageView) findViewById(R.id.image),
				PhotoGalleryActivity.getGalleryDisplayImageOptions(), new SimpleImageLoadingListener() {
			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				// The panel is hidden on success and on failure alike, so it never stays up after
				// a finished load. On failure the gallery options show badimage in its place.
				loadingPanel.setVisibility(View.GONE);
			}

			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				loadingPanel.setVisibility(View.GONE);
			}
		});
	}
}
