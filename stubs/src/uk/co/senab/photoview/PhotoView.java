/*
 * Stand-in for the library's PhotoView: the served PhotoView 1.2.4 has no static lockPhotoViews(),
 * so the build leaves its PhotoView class out and uses this one. Zoom is handed to the served
 * PhotoViewAttacher; lockPhotoViews() stops zoom on every live view.
 */
package uk.co.senab.photoview;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

public class PhotoView extends ImageView {
	private static final Set<PhotoView> liveViews = Collections.newSetFromMap(new WeakHashMap<PhotoView, Boolean>());
	private PhotoViewAttacher attacher;

	public PhotoView(Context ctx) {
		this(ctx, null);
	}

	public PhotoView(Context ctx, AttributeSet attrs) {
		super(ctx, attrs);
		attacher = new PhotoViewAttacher(this);
		liveViews.add(this);
	}

	/** Stops pinch and double-tap zoom on every PhotoView that is alive. */
	public static void lockPhotoViews() {
		for (PhotoView view : liveViews) {
			view.attacher.setZoomable(false);
		}
	}

	public void setMaximumScale(float maximumScale) {
		attacher.setMaximumScale(maximumScale);
	}

	@Override
	public void setOnLongClickListener(OnLongClickListener listener) {
		attacher.setOnLongClickListener(listener);
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		if (attacher != null) {
			attacher.update();
		}
	}
}
