package com.talnora.android.followme;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;

import com.talnora.android.followme.DataTypes.GalleryPhoto;
import com.talnora.android.followme.idio2014.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The grid gallery: the show's pictures from the server in PhotosGridViewFragment; a tap opens
 * PhotoDetailFragment at that photo in its place (Back returns to the grid). The camera menu
 * picks an image for UploadPicture and reloads the pictures once it was uploaded.
 */
public class PhotoGalleryActivity extends TimedDualPaneActivity {

	private static final int SELECT_PICTURE = 1;
	private static final int UPLOAD_PICTURE = 2;

	ArrayList<GalleryPhoto> photos;
	PhotosGridViewFragment gridFragment;
	ProgressDialog progressDialog;

	@Override
	public void initFragments() {
		rightFragment.setVisibility(View.GONE);
		gridFragment = (PhotosGridViewFragment) getSupportFragmentManager().findFragmentByTag(PhotosGridViewFragment.TAG);
		if (gridFragment == null) {
			gridFragment = new PhotosGridViewFragment();
			getSupportFragmentManager().beginTransaction().add(R.id.leftFragment, gridFragment, PhotosGridViewFragment.TAG).commit();
		}
	}

	/** Options of every gallery image: cached in memory and on disc, badimage when it can't be loaded. */
	public static DisplayImageOptions getGalleryDisplayImageOptions() {
		return new DisplayImageOptions.Builder()
				.showImageOnFail(R.drawable.badimage)
				.cacheInMemory(true)
				.cacheOnDisc(true)
				.build();
	}

	/** Loads the pictures (less the ones flagged here) from the server into the grid. */
	public void refreshPhotos() {
		if (progressDialog == null) {
			progressDialog = ProgressDialog.show(this, null, SyncEngine.localizeString(this, "Loading..."), true);
		}
		ConnectivityCheck.isConnected(this, new ConnectivityCheck.ConnectivityDeterminedListener2() {
			@Override
			public void onConnectionDetermined(boolean connected, boolean captured) {
				if (connected && !captured) {
					new GetPhotosTask().execute();
				} else {
					showNoConnection();
				}
			}
		});
	}

	private class GetPhotosTask extends AsyncTask<Void, Void, ArrayList<GalleryPhoto>> {
		@Override
		protected ArrayList<GalleryPhoto> doInBackground(Void... args) {
			String jsonURL = "http://" + SyncEngine.getServerUrl(PhotoGalleryActivity.this) + "/" + SyncEngine.abbreviation(PhotoGalleryActivity.this) + "/pictures/json";
			try {
				HttpURLConnection connection = (HttpURLConnection) new URL(jsonURL).openConnection();
				connection.setConnectTimeout(10000);
				connection.setReadTimeout(60000);
				InputStream stream = connection.getInputStream();
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[1024];
				for (int n; (n = stream.read(buffer)) > 0;) {
					bytes.write(buffer, 0, n);
				}
				stream.close();

				ArrayList<GalleryPhoto> list = new ArrayList<GalleryPhoto>();
				JSONArray images = new JSONObject(bytes.toString("UTF-8")).getJSONArray("images");
				for (int i = 0; i < images.length(); i++) {
					JSONObject obj = images.getJSONObject(i);
					if (!UserDatabase.isPhotoFlagged(PhotoGalleryActivity.this, obj.getString("full_image"))) {
						GalleryPhoto photo = new GalleryPhoto();
						photo.id = obj.getString("id");
						photo.thumbnail = obj.getString("thumbnail");
						photo.fullImage = obj.getString("full_image");
						photo.caption = obj.getString("caption");
						list.add(photo);
					}
				}
				return list;
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}

		@Override
		protected void onPostExecute(ArrayList<GalleryPhoto> result) {
			if (result == null) {
				showNoConnection();
			} else {
				photos = result;
				gridFragment.refreshGallery(photos);
			}
		}
	}

	/** The no-connection dialog; with nothing loaded yet, Dismiss also closes the gallery. */
	private void showNoConnection() {
		dismissProgressDialog();
		gridFragment.cancelRefresh();
		new AlertDialog.Builder(this)
				.setTitle(SyncEngine.localizeString(this, "noConnectionTitle", "Unable to connect to the internet"))
				.setMessage(SyncEngine.localizeString(this, "noConnectionBody", "Please check that you have either a Wifi connection or access to the cellular data network and try again."))
				.setCancelable(false)
				.setPositiveButton(SyncEngine.localizeString(this, "Dismiss"), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						if (photos == null) {
							finish();
						}
					}
				}).create().show();
	}

	public void dismissProgressDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	/** Pulling up from the end of the grid reloads the pictures from the server. */
	public void pullUp() {
		refreshPhotos();
	}

	/** Shows the photo at position in PhotoDetailFragment, in the grid's place. */
	public void itemClicked(int position) {
		PhotoDetailFragment detail = new PhotoDetailFragment();
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.leftFragment, detail, PhotoDetailFragment.TAG)
				.addToBackStack(null)
				.commit();
		detail.displayImage(photos, position);
	}

	public void cameraIconPressed() {
		Intent i = new Intent(Intent.ACTION_GET_CONTENT);
		i.setType("image/*");
		startActivityForResult(i, SELECT_PICTURE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			if (requestCode == SELECT_PICTURE) {
				Intent i = new Intent(this, UploadPicture.class);
				i.putExtra(Intent.EXTRA_STREAM, data.getData());
				startActivityForResult(i, UPLOAD_PICTURE);
			} else if (requestCode == UPLOAD_PICTURE) {
				refreshPhotos();
			}
		}
	}

	/**
	 * A photo (or its caption) was flagged: it is flagged here too, so it leaves the list and the
	 * grid comes back without it. The detail keeps its own list until it is gone.
	 */
	public void photoFlagged(int position, int type) {
		photos = new ArrayList<GalleryPhoto>(photos);
		photos.remove(position);
		gridFragment.refreshGallery(photos);
		getSupportFragmentManager().popBackStack();
	}
}
