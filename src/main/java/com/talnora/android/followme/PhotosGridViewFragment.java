/*
 * Shows gallery photos in a pull-to-refresh grid, loading thumbnails through the Universal Image
 * Loader. The host, cast to PhotoGalleryActivity throughout, supplies the list through
 * refreshGallery(ArrayList) and receives taps, pull-up, the camera menu item and dialog dismissal.
 * How many cells show is held in the static numPhotosToLoad: it starts at 50, grows by 50 on a
 * pull-down, and grows again as scrolling reaches the end. Each refresh builds a new adapter
 * capped at that value. A missing or empty list hides the grid and shows a placeholder image.
 */
package com.talnora.android.followme;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;

import com.talnora.android.followme.DataTypes.GalleryPhoto;
import com.talnora.android.followme.idio2014.R;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.PauseOnScrollListener;

import java.util.ArrayList;

public class PhotosGridViewFragment extends TimedFragment implements OnRefreshListener2<GridView>, OnItemClickListener, OnScrollListener {
	
	public final static String TAG = "photosGridViewFragment";
	
	ImageLoader imageLoader;
	DisplayImageOptions options;
	
	View mainLayout;
	
	private static final String CAMERA_MENU_ITEM = "Camera";
	
	PhotoGalleryAdapter adapter;
	ArrayList<GalleryPhoto> photos;
	
	/**
	 * Static, so the cap is shared by all instances and survives recreation; 0 means unset, and
	 * refreshGallery turns it into 50.
	 */
	private static int numPhotosToLoad = 0;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mainLayout = inflater.inflate(R.layout.photos_grid_layout, container, false);
		return mainLayout;
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (actionBar != null) {
			actionBar.setTitle(SyncEngine.localizeString(activity, "Photo Gallery"));
		}
		setTimedAction("Photos");
		setHasOptionsMenu(true);
		// The image loader is a process-wide singleton, initialised here with the default
		// configuration before the grid is set up.
		imageLoader = ImageLoader.getInstance();
		imageLoader.init(ImageLoaderConfiguration.createDefault(activity));
		
		ImageView emptyGallery = (ImageView)mainLayout.findViewById(R.id.emptyGallery);
		emptyGallery.setImageDrawable(getResources().getDrawable(R.drawable.nophotos));
		
		initGridview();
		
	}
	
	public void initGridview() {
		
		PullToRefreshGridView gridview = (PullToRefreshGridView) mainLayout.findViewById(R.id.pull_to_refresh_gridview);
		
		PauseOnScrollListener listener = new PauseOnScrollListener(imageLoader, false, true);
		gridview.setOnScrollListener(listener);
		
		// Only the pull-from-start gesture is enabled, and onPullDownToRefresh maps it to showing
		// 50 more cells.
		gridview.setMode(Mode.PULL_FROM_START);
		gridview.setScrollingWhileRefreshingEnabled(false);
		
		gridview.setOnRefreshListener(this);
		gridview.setOnItemClickListener(this);
		
		gridview.setOnScrollListener(this);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Without a list yet, the activity is asked to fetch photos; otherwise the held list is
		// redrawn.
		if (photos != null) {
			refreshGallery();
		} else {
			((PhotoGalleryActivity)activity).refreshPhotos();
		}
	}
	
	public void loadMorePhotos() {
		// Adds 50 to the shared cap (for example, 50 becomes 100), then rebuilds the adapter so up
		// to that many cells show.
		numPhotosToLoad+=50;
        refreshGallery();
	}
	
	public void refreshGallery(ArrayList<GalleryPhoto> photos) {
		this.photos = photos;
		refreshGallery();
	}
	
	/**
	 * Requires photos to be non-null. Builds a fresh adapter whose count starts at the current
	 * cap, completes any pending pull gesture, updates visibility and dismisses the host's
	 * progress dialog.
	 */
	public void refreshGallery() {
		
		if (options == null) {
			options = PhotoGalleryActivity.getGalleryDisplayImageOptions();
		}
		
		if (numPhotosToLoad == 0) {
			numPhotosToLoad = 50;
		}
		
		PullToRefreshGridView gridview = (PullToRefreshGridView) mainLayout.findViewById(R.id.pull_to_refresh_gridview);
		adapter = new PhotoGalleryAdapter(photos);
		gridview.setAdapter(adapter);
		gridview.onRefreshComplete();
		gridview.setOnItemClickListener(this);
		
		// Once the cap covers the whole list (for example, cap 100 with 80 photos), the grid stays
		// in pull-from-start mode.
		if (numPhotosToLoad >= photos.size()) {
			gridview.setMode(Mode.PULL_FROM_START);
		}
		
		updateVisibility();
		((PhotoGalleryActivity)activity).dismissProgressDialog();
	}

	@Override
	public void onPullDownToRefresh(PullToRefreshBase<GridView> refreshView) {
		loadMorePhotos();
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase<GridView> refreshView) {
		((PhotoGalleryActivity)activity).pullUp();
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		((PhotoGalleryActivity)activity).itemClicked(position);
	}
	
	/**
	 * Shows the first count photos; count is copied from the static cap when the adapter is
	 * constructed and later raised by onScroll.
	 */
	public class PhotoGalleryAdapter extends BaseAdapter{

		int count = 50;
		ArrayList<GalleryPhoto> photos;

		public PhotoGalleryAdapter(ArrayList<GalleryPhoto> photos) {
			this.photos = photos;
			count = numPhotosToLoad;
		}


		public int getCount() {
			// Example: count 50 with 30 photos gives 30, so getView never indexes past the list.
			return Math.min(count, photos.size());
		}

		public Object getItem(int position) {
			return photos.get(position);
		}

		public long getItemId(int position) {
			// Every cell reports id 0; clicks are resolved by position instead.
			return 0;
		}

		public View getView(final int position, View convertView, ViewGroup parent) {

			View v;
			// A fresh cell is inflated on every call and convertView is not reused, so each cell
			// gets its own listener closures over its own views.
			v = LayoutInflater.from(activity).inflate(R.layout.gallery_grid_item, null);

			final ImageView imageView = (ImageView) v.findViewById(R.id.gallery_grid_image);
			// Cell side length comes from a dimension in the pull-to-refresh library's resources
			// and is used for both width and height.
			final int singleDimensionSize = activity.getResources().getDimensionPixelSize(com.handmark.pulltorefresh.library.R.dimen.gallery_image_size);
			imageView.setLayoutParams(new RelativeLayout.LayoutParams(singleDimensionSize, singleDimensionSize));
			imageView.setScaleType(ScaleType.CENTER_CROP);
			imageView.setPadding(3, 3, 3, 3);

			final RelativeLayout loadingPanel = (RelativeLayout) v.findViewById(R.id.loadingPanel);
			
			GalleryPhoto photo = photos.get(position);

			// The listener swaps the image and the loading panel: the panel shows while loading,
			// and success, failure and cancel each show the image again.
			imageLoader.displayImage(photo.thumbnail, imageView, options, new ImageLoadingListener() {

				@Override
				public void onLoadingStarted(String imageUri, View view) {
					imageView.setVisibility(View.GONE);
					loadingPanel.setVisibility(View.VISIBLE);
				}

				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
					imageView.setVisibility(View.VISIBLE);
					loadingPanel.setVisibility(View.GONE);
				}

				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					imageView.setVisibility(View.VISIBLE);
					loadingPanel.setVisibility(View.GONE);
				}

				@Override
				public void onLoadingCancelled(String imageUri, View view) {
					imageView.setVisibility(View.VISIBLE);
					loadingPanel.setVisibility(View.GONE);
				}
			});

			// position is captured as final so the click reports the cell this view was built for.
			imageView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					((PhotoGalleryActivity)activity).itemClicked(position);
				}
			});

			return v;
		}
	}
	
	

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {}

	@Override
	public void onScroll(AbsListView view, 
		int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Example: first visible 40, 10 visible and 50 in total means the end is reached. The
		// count then grows by 10, capped at photos.size(), and the static cap follows so the next
		// rebuild keeps it.
		if (adapter != null) { // At the end of the grid, let the adapter show more photos
			boolean reachedEnd = ((firstVisibleItem + visibleItemCount) >= totalItemCount);
			if (reachedEnd) {
				adapter.count = Math.min(adapter.count + visibleItemCount, photos.size());
				numPhotosToLoad = adapter.count;
				adapter.notifyDataSetChanged();
			}
		}
	}
	
	public void cancelRefresh() {
		try {
			// A failure finding or completing the grid, such as before the layout is inflated, is
			// only logged.
			PullToRefreshGridView gridview = (PullToRefreshGridView) mainLayout.findViewById(R.id.pull_to_refresh_gridview);
			gridview.onRefreshComplete();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// The menu is cleared first so the camera item is added only once, however often the menu
		// is prepared.
		menu.clear();
		
		MenuItem uploadItem = menu.add(CAMERA_MENU_ITEM);
		uploadItem.setIcon(activity.getResources().getDrawable(android.R.drawable.ic_menu_camera));
		MenuItemCompat.setShowAsAction(uploadItem, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
		
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		// Items are matched by title, so this must equal the title added in onPrepareOptionsMenu.
		if (item.getTitle().equals(CAMERA_MENU_ITEM)) {
			((PhotoGalleryActivity)activity).cameraIconPressed();
			result = true;
		} else {
			result = false;
		}
		return result;
	}
	
	private void updateVisibility() {
		// A black background sits behind a non-empty grid, and a white one behind the
		// empty-gallery image.
		if (photos != null && photos.size() > 0) {
			mainLayout.findViewById(R.id.pull_to_refresh_gridview).setVisibility(View.VISIBLE);
			mainLayout.findViewById(R.id.parent_rl).setBackgroundColor(getResources().getColor(android.R.color.black));
			mainLayout.findViewById(R.id.emptyGallery).setVisibility(View.GONE);
		} else {
			mainLayout.findViewById(R.id.pull_to_refresh_gridview).setVisibility(View.GONE);
			mainLayout.findViewById(R.id.parent_rl).setBackgroundColor(getResources().getColor(android.R.color.white));
			mainLayout.findViewById(R.id.emptyGallery).setVisibility(View.VISIBLE);
		}
	}
}
