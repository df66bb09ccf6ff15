/*
 * Shows gallery photos in a swipeable pager, each page with an optional caption and a loading
 * panel, and lets the user save, share or flag the photo on screen. displayImage supplies the list
 * and the start index. refreshImage builds the pager only once both the list and the ViewPager
 * exist, so it is called from displayImage and from onActivityCreated, and whichever runs second
 * does the work. The position field follows the visible page and is read by the long-press save
 * dialog, by sharing and by the flag task. Save and share fetch the full image through the shared
 * ImageLoader and write it as a PNG to external storage, while flagging confirms in two dialogs
 * and then posts to the server in a background task.
 */
package com.talnora.android.followme;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.method.ScrollingMovementMethod;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talnora.android.followme.DataTypes.GalleryPhoto;
import com.talnora.android.followme.idio2014.R;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

import uk.co.senab.photoview.PhotoView;

/**
 * Each page's PhotoView uses this fragment as its long-click listener, so a long press on any page
 * opens the save dialog.
 */
public class PhotoDetailFragment extends TimedFragment implements View.OnLongClickListener {

	
	/**
	 * Null until displayImage runs. The adapter gets the same list, so both index the same photos.
	 */
	private ArrayList<GalleryPhoto> photos;
	
	ImageLoader imageLoader;
	DisplayImageOptions options;
	ViewPager pager;
	FlagPhotoTask flagPhotoTask;
	/**
	 * Index of the visible page, updated on every swipe. Save, share and flag act on the photo at
	 * this index.
	 */
	private int position;
    public static final String TAG = "photoDetailFragment";
	
	private static final String SHARE_MENU_ITEM = "Share";
	private static final String FLAG_MENU_ITEM = "Flag";
	
	/**
	 * These values are sent as the "type" form field. They also match the item indices 0 and 1 of
	 * the dialog in flag().
	 */
	public static int FLAG_PHOTO = 0;
	public static int FLAG_CAPTION = 1;
	
	ImagePagerAdapter adapter;
	
	View mainLayout;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mainLayout = inflater.inflate(R.layout.pager_layout, null);
		return mainLayout;
		
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(true);
		
		// refreshImage does nothing while pager is null, so it must be looked up before the call
		// below.
		pager = (ViewPager) mainLayout.findViewById(R.id.pager);
		
		// Configures the singleton loader with an unlimited disc cache in the app's files
		// directory, using names derived from hash codes.
		imageLoader = ImageLoader.getInstance();
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				activity)
				.discCache(
						new UnlimitedDiscCache(activity.getFilesDir()) )
				.discCacheFileNameGenerator(
						new HashCodeFileNameGenerator() )
				.build();
		imageLoader.init(config);
		
		
		// Builds the pager here if displayImage already ran before the view existed. Otherwise it
		// is a no-op until displayImage is called.
		refreshImage();
	}
	
	public void displayImage(ArrayList<GalleryPhoto> photos, int position) {
		this.photos = photos;
		this.position = position;
		refreshImage();
	}
	
	private void refreshImage() {
		if (photos != null && pager != null) {
			// Display options are fetched once and then reused by every page the adapter
			// instantiates.
			if ( options == null) { options = PhotoGalleryActivity.getGalleryDisplayImageOptions(); }
			// A fresh adapter is made on each refresh. setCurrentItem must follow setAdapter so
			// the index refers to the new pages, and position must lie in 0..size-1 or photos.get
			// throws below.
			adapter = new ImagePagerAdapter(activity, photos);
			pager.setAdapter(adapter);
			pager.setCurrentItem(position);
			
			// The page listener is attached only after setCurrentItem, so the first page never
			// triggers onPageSelected. It has to be logged here instead.
			UserDatabase.logAction(activity, "Viewing Photo", photos.get(position).id);
			pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				@Override
				public void onPageSelected(int newPosition) {
					// Keeps the shared index in step with the swipe, so menu actions and long
					// presses target the visible photo.
					position = newPosition;
					UserDatabase.logAction(activity, "Viewing Photo", photos.get(position).id);
				}
				
				@Override
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }
				
				@Override
				public void onPageScrollStateChanged(int state) { }
			});
		}
	}
	
	@Override
	public boolean onLongClick(View v) {
		// A single-choice list: the clicked index is never read, and picking the item always
		// saves.
		CharSequence[] options = {
				SyncEngine.localizeString(activity, "Save photo.")
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setItems(options, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The photo is chosen when the item is clicked, not when the long press happened.
				final GalleryPhoto photo = photos.get(position);
				imageLoader.loadImage(photo.fullImage, new ImageLoadingListener() {
					@Override
					public void onLoadingStarted(String imageUri, View view) { }
					
					@Override
					public void onLoadingFailed(String imageUri, View view,
							FailReason failReason) {
						displaySaveError();
					}
					
					@Override
					public void onLoadingComplete(String imageUri, View view,
							Bitmap bitmap) {
						UserDatabase.logAction(activity, "Saving Photo", photo.id);
						try {
							// Photos are saved in a "followme" directory at the root of external
							// storage. The result of mkdirs is not checked, so a failure only
							// shows up when the stream opens.
							String file_path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/followme";
							
							File dir = new File(file_path);
							if(!dir.exists()) { dir.mkdirs(); }
							
							// The file is named after the URL's last path segment, so
							// ".../x/abc.jpg" becomes "abc.jpg". Saving the same photo again
							// overwrites it.
							File file = new File(dir, photo.fullImage.substring(photo.fullImage.lastIndexOf('/') + 1));
							FileOutputStream fOut = new FileOutputStream(file);
							try {
								// PNG is lossless, so Bitmap.compress ignores the quality value of
								// 85.
								bitmap.compress(Bitmap.CompressFormat.PNG, 85, fOut);
								fOut.flush();
							} finally {
								fOut.close();
							}
							
							Crouton.makeText(activity, SyncEngine.localizeString(activity, "Photo Saved."), Style.CONFIRM).show();
							
							// Scanning the new file makes it appear in media apps. Both callbacks
							// are left empty.
							MediaScannerConnection.scanFile(activity, new String[] { file.getAbsolutePath() } , null,
									new MediaScannerConnection.MediaScannerConnectionClient() {
								
								@Override
								public void onMediaScannerConnected() { }
								
								@Override
								public void onScanCompleted(String path, Uri uri) {
									
								}
							});
						} catch(Exception e) {
							e.printStackTrace();
							displaySaveError();
						}
					}
					
					@Override
					public void onLoadingCancelled(String imageUri, View view) {
						displaySaveError();
					}
				});
			}	
		});
		
		builder.show();
		
		return true;
	}
	
	public void displaySaveError() {
		Crouton.makeText(activity, SyncEngine.localizeString(activity, "Unable to save Photo"), Style.ALERT).show();		
	}
	
		@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// The menu is cleared first so that repeated prepare calls do not stack duplicate items.
		menu.clear();
		MenuItem shareItem = menu.add(SHARE_MENU_ITEM);
		shareItem.setIcon(activity.getResources().getDrawable(android.R.drawable.ic_menu_share));
		MenuItemCompat.setShowAsAction(shareItem, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
		MenuItem flagItem = menu.add(FLAG_MENU_ITEM);
		flagItem.setIcon(activity.getResources().getDrawable(R.drawable.flag));
		MenuItemCompat.setShowAsAction(flagItem, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		// Items are matched by their unlocalized title constants, so changing a title here means
		// changing the add calls too.
		if(item.getTitle().equals(SHARE_MENU_ITEM)) {
			sharePhoto();
		} else if (item.getTitle().equals(FLAG_MENU_ITEM)) {
			flag();
		} else {
			handled = false;
		}
		return handled;
	}
	
	
	private void sharePhoto() {
		final GalleryPhoto photo = photos.get(position);
		imageLoader.loadImage(photo.fullImage, new ImageLoadingListener() {
			@Override
			public void onLoadingStarted(String imageUri, View view) { }
			
			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				displayShareError();
			}
			
			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
				try {
					// Every share writes the same temp/photo.png, so each one overwrites the last
					// shared image.
					String file_path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/temp";
					
					File dir = new File(file_path);
					if(!dir.exists()) { dir.mkdirs(); }
					
					File file = new File(dir, "photo.png");
					FileOutputStream fOut = new FileOutputStream(file);
					try {
						bitmap.compress(Bitmap.CompressFormat.PNG, 85, fOut);
						fOut.flush();
					} finally {
						fOut.close();
					}
					
					Intent sharingIntent = new Intent(Intent.ACTION_SEND);
					sharingIntent.setType("image/*");
					// The caption goes along as text and may be null.
					sharingIntent.putExtra(Intent.EXTRA_TEXT, photo.caption);
					// A file Uri is passed, so the receiving app reads the PNG straight from
					// external storage.
					sharingIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
					
					startActivity(Intent.createChooser(sharingIntent, SyncEngine.localizeString(activity, "Share")));
					// The share is logged only after the chooser has started without throwing.
					UserDatabase.logAction(activity, "Sharing Photo", photo.id);
				} catch(Exception e) {
					e.printStackTrace();
					displayShareError();
				}
			}
			
			@Override
			public void onLoadingCancelled(String imageUri, View view) {
				displayShareError();
			}
		});
	}
	
	private void displayShareError() {
		Crouton.makeText(activity, SyncEngine.localizeString(activity, "Unable to share Photo"), Style.ALERT).show();
	}
	
	
	private void flag() {
		CharSequence[] options = {
				SyncEngine.localizeString(activity, "Flag Photo as Inappropriate."),
				SyncEngine.localizeString(activity, "Flag Caption as Innapropriate.")
		};
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(SyncEngine.localizeString(activity, "Flag Photo"));
		builder.setItems(options, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The index follows the order of the options array: 0 reports the photo, 1 the
				// caption.
				if(which == 0) {
					flagPhoto();
				} else if (which == 1) {
					flagCaption();
				}
			}
		});
		
		builder.show();
	}
	
	private void flagCaption() {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(SyncEngine.localizeString(activity, "Would you like to report this caption as inappropriate?"));
		builder.setPositiveButton(SyncEngine.localizeString(activity, "Yes"), new DialogInterface.OnClickListener() {
	           public void onClick(DialogInterface dialog, int id) {
	        	   // A new task is made for each confirmation, because an AsyncTask can execute
	        	   // only once. The field keeps only the latest task.
	        	   flagPhotoTask = new FlagPhotoTask(FLAG_CAPTION);
	   			   flagPhotoTask.execute();
	           }
	       });
	    builder.setNegativeButton(SyncEngine.localizeString(activity, "No"), null);
	    builder.create().show();
	}
	
	private void flagPhoto() {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(SyncEngine.localizeString(activity, "Would you like to report this photo as inappropriate?"));
		builder.setPositiveButton(SyncEngine.localizeString(activity, "Yes"), new DialogInterface.OnClickListener() {
	           public void onClick(DialogInterface dialog, int id) {
	        	   flagPhotoTask = new FlagPhotoTask(FLAG_PHOTO);
	   			   flagPhotoTask.execute();
	           }
	       });
	    builder.setNegativeButton(SyncEngine.localizeString(activity, "No"), null);
	    builder.create().show();
	}
	
	// Marks the current photo as flagged locally and reports the photo or its caption to the server
	private class FlagPhotoTask extends AsyncTask<Void, Void, Boolean> {
		
		/**
		 * Either FLAG_PHOTO or FLAG_CAPTION. It is sent to the server and also chooses the log
		 * label.
		 */
		private int type;
		// The photo shown when the user confirmed; a swipe while the report is sent leaves it.
		private int position = PhotoDetailFragment.this.position;
		
		public FlagPhotoTask(int type) {
			this.type = type;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// position is the one taken when the task was created, not when it runs.
			GalleryPhoto photo = photos.get(position);
			// The last path segment of the image URL, passed through Utils.removeExtention,
			// becomes the id query parameter.
			Uri u = Uri.parse(photo.fullImage);
			String postURL = "http://api.vendor.example/"
					+ SyncEngine.abbreviation(activity) + "/iphone/flagPhoto?id=" + Utils.removeExtention(u.getLastPathSegment());
			HttpClient client = new DefaultHttpClient();
			HttpPost post = new HttpPost(postURL);
			
			// The local flag is recorded before the request is sent, so it stays even if the
			// upload fails.
			UserDatabase.flagPhoto(activity, photo.fullImage);
			
			try {
				// The form body has a single field, "type", holding the flag kind as a decimal
				// string.
				List<NameValuePair> nvps = new ArrayList<NameValuePair>(1);
				nvps.add(new BasicNameValuePair("type", Integer.toString(type)));
				post.setEntity(new UrlEncodedFormEntity(nvps));
				HttpResponse response = client.execute(post);
				// Only status 200 counts as success. Any other status, and any protocol or IO
				// exception, falls through to false.
				if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					return true;
				}
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			return false;
		}
		
		/**
		 * Runs on the UI thread and ignores result. The activity is notified and the action logged
		 * whether or not the server accepted the report. The activity must be a
		 * PhotoGalleryActivity or the cast throws.
		 */
		@Override
		public void onPostExecute(Boolean result) {
			((PhotoGalleryActivity)activity).photoFlagged(position, type);
			if(type == FLAG_PHOTO) {
				UserDatabase.logAction(activity, "Flagging Photo", photos.get(position).id);
			} else if (type == FLAG_CAPTION) {
				UserDatabase.logAction(activity, "Flagging Caption", photos.get(position).id);
			}
		}
		
	}
	
	private class ImagePagerAdapter extends PagerAdapter {

		/**
		 * The same list the fragment holds, not a copy made here.
		 */
		private ArrayList<GalleryPhoto> photos;
		private LayoutInflater inflater;

		ImagePagerAdapter(Context ctx, ArrayList<GalleryPhoto> photos) {
			this.photos = photos;
			inflater = LayoutInflater.from(ctx);
		}

		@Override
		public int getCount() {
			return photos.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the page view itself as the key, so a page matches only its
			// own view.
			return view.equals(object);
		}
		
		
		@Override
		public Object instantiateItem(ViewGroup container, final int position) {
			// Not attached on inflation, because the view is added to the container explicitly
			// below.
			View imageLayout = inflater.inflate(R.layout.item_pager_image, container, false);
			assert imageLayout != null;
			final PhotoView imageView = (PhotoView) imageLayout.findViewById(R.id.image);
			// The fragment's handler uses its own position field, not this page's index. Pages
			// adjacent to the visible one are built too, but only the visible page can be pressed.
			imageView.setOnLongClickListener(PhotoDetailFragment.this);
			final RelativeLayout loadingPanel = (RelativeLayout) imageLayout.findViewById(R.id.loadingPanel);
			
			
			
			TextView captionTv = (TextView) imageLayout.findViewById(R.id.photoCaption);
			GalleryPhoto photo = photos.get(position);
			// The caption is hidden when it is null, empty or the literal string "null".
			if(photo.caption != null && photo.caption.length() > 0 && !photo.caption.equals("null")) {
				captionTv.setText(photo.caption);
				Linkify.addLinks(captionTv, Linkify.ALL);
				captionTv.setVisibility(View.VISIBLE);
				// Linkify.ALL makes web links, emails, phone numbers and map addresses in the
				// caption clickable, and the movement method lets a long caption scroll.
				captionTv.setMovementMethod(new ScrollingMovementMethod());
			} else {
				captionTv.setVisibility(View.GONE);
			}
			
			// The loading panel covers the page while loading. Whether the load succeeds, fails or
			// is cancelled, the image view is shown again and the panel hidden.
			imageLoader.displayImage(photos.get(position).fullImage, imageView, options, new ImageLoadingListener() {
				@Override
				
				public void onLoadingStarted(String imageUri, View view) {
					imageView.setVisibility(View.GONE);
					loadingPanel.setVisibility(View.VISIBLE);
				}
				
				@Override public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
					imageView.setVisibility(View.VISIBLE);
					loadingPanel.setVisibility(View.GONE);
				}
				@Override public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					imageView.setVisibility(View.VISIBLE);
					loadingPanel.setVisibility(View.GONE);
				}
				@Override public void onLoadingCancelled(String imageUri, View view) {
					imageView.setVisibility(View.VISIBLE);
					loadingPanel.setVisibility(View.GONE);
				}
			});

			// The page is added to the container here, and destroyItem removes the same view
			// again.
			container.addView(imageLayout, 0);
			return imageLayout;
		}
		
		@Override
		public void destroyItem(View collection, int position, Object object) {
			// object is the view returned by instantiateItem, and collection is the ViewPager that
			// holds it.
			View view = (View) object;
			((ViewPager) collection).removeView(view);
		}

	}
}
