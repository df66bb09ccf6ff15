package com.talnora.android.followme;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import com.talnora.android.followme.Template.Template;
import com.talnora.android.followme.idio2014.R;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Photos extends HTMLView {
	
	/**
	 * Request code matched in onActivityResult; a successful result carrying it is handed on to
	 * UploadPicture.
	 */
	private static final int SELECT_PICTURE = 1;
	
	/**
	 * Raw JSON body from the last download; getPhotoCaption parses it again on every intercepted
	 * link, so it must be set before any page link can be followed.
	 */
	String jsonString = null;
	int numberOfPhotos;
	/**
	 * Paging counters: numberOfPhotosLoaded is the running offset into the image array,
	 * numberOfPhotosToLoad is the size of the next slice (30 for the first page, then 12 or the
	 * remainder), and photosLoadStartPoint is the index that slice starts from.
	 */
	int numberOfPhotosLoaded;
	int numberOfPhotosToLoad = 30;
	Template tpl = null;
	boolean firstLoad = true;
	int photosLoadStartPoint = 0;
	Handler mHandler;
	
	private static class GetPhotosTask extends AsyncTask<Void, Void, Void> {
		
		
		
		@Override
		protected Void doInBackground(Void... args) {
			
			return null;
		
		}
	}
	
	
	public void setupPhotoGallery() {
		// Called before the HTTP read below, which runs synchronously in this method rather than
		// in a task.
		FMApplication.disableStrictMode();
		webView.setBackgroundColor(Color.TRANSPARENT);
		// Each call downloads the whole list again, so every page turn refetches it.
		String jsonURL = "http://" + SyncEngine.getServerUrl(this) + "/" + SyncEngine.abbreviation(this) + "/pictures/json";
		try{
			URL imagesJSON = new URL(jsonURL);
	        HttpURLConnection connection = (HttpURLConnection)imagesJSON.openConnection();
	        // 10 s to connect and 60 s to read; a timeout or any other failure lands in the catch
	        // below, which shows an error notice and leaves the current page as it was.
	        connection.setConnectTimeout(10000);
	        connection.setReadTimeout(60000);
	        connection.setRequestMethod("GET");
	        connection.connect();
	        
	        StringBuilder strb = new StringBuilder();        
	        InputStreamReader stream = new InputStreamReader(connection.getInputStream(), "UTF-8");        
	        int bufferSize = 1024;
	        char[] buffer = new char[bufferSize];        
	        // Reads 1024-character chunks until read reports end of stream; the whole body is kept
	        // in memory.
	        for (int n; (n = stream.read(buffer)) > 0;) {
	           for (int i = 0; i < n; i++) {
	              strb.append( buffer[i] );
	           }
	        }
	        jsonString = strb.toString();
	        
			// The template is recreated on every call, so each page is rendered from scratch
			// rather than appended to the previous one.
			InputStreamReader templateHTML = new InputStreamReader(getResources().openRawResource(R.raw.photos), "UTF-8");
			tpl = new Template(templateHTML);
			
		} catch(Exception e) {
			e.printStackTrace();
			Crouton.makeText(this, SyncEngine.localizeString(this, "Error"), Style.ALERT).show();
			return;
		}
		
		JSONArray images = null;
		try {
			images = new JSONObject(jsonString).getJSONArray("images");
		} catch (JSONException e) {
			e.printStackTrace();
			Crouton.makeText(this, SyncEngine.localizeString(this, "Error"), Style.ALERT).show();
			return;
		}
		numberOfPhotos = images.length();
		// Example: with 8 images, numberOfPhotosToLoad becomes 8 so the loop stays inside the
		// array. With 12 or more, the current slice size is kept, and any index past the end
		// throws a JSONException that loadMoreImages catches and skips.
		if(numberOfPhotos < 12) { // Fewer than twelve photos, so load all of them and don't show the nextpage or lastpage
			tpl.assign("FORWARD", "");
			tpl.assign("NEXTPAGE", "");
			
			numberOfPhotosToLoad = images.length();
			tpl.assign("BACK", "");
			tpl.assign("LASTPAGE", "");
		} else {
			tpl.assign("NEXTPAGE", "");
			tpl.assign("FORWARD", "");
			if(photosLoadStartPoint >= 12) {
				tpl.assign("BACK", "");
				tpl.assign("LASTPAGE", "");
			} else {
				tpl.assign("BACK", "");
				tpl.assign("LASTPAGE", "");
			}
			
		}
		
		
		
		 
		// The placeholder is set on every call but shown instead of the web view only when the
		// list is empty.
		ImageView noPhotos = (ImageView) findViewById(R.id.image);
		noPhotos.setImageDrawable(getResources().getDrawable(R.drawable.nophotos));
		if(images.length() < 1) {
			webView.setVisibility(View.GONE);
			noPhotos.setVisibility(View.VISIBLE);
		} else {
			webView.setVisibility(View.VISIBLE);
			noPhotos.setVisibility(View.GONE);
			loadMoreImages(images, photosLoadStartPoint, numberOfPhotosToLoad);
			tpl.parse("main");
			// The base URL under android_asset lets relative references in the template resolve
			// against the bundled assets.
			webView.loadDataWithBaseURL("file:///android_asset/index.html", tpl.out(), "text/html", "UTF-8", null);
		}
		firstLoad = false;
		
	}
	
	/**
	 * Adds one main.image block per unflagged photo in [startPoint, startPoint + numberOfPhotos);
	 * flagged photos are skipped, and a bad or out-of-range index only logs its exception. The
	 * loaded counter then advances by the field numberOfPhotosToLoad, not by the number of blocks
	 * written.
	 */
	public void loadMoreImages(JSONArray images, int startPoint, int numberOfPhotos) {
		
		JSONObject obj;
		for(int i = startPoint; i < (startPoint + numberOfPhotos); i++) {
			try {
				obj = images.getJSONObject(i);
				if (!UserDatabase.isPhotoFlagged(this, obj.getString("full_image"))) {
					// Values are HTML-encoded because they are inserted into markup.
					tpl.assign("IMG", TextUtils.htmlEncode(obj.getString("full_image")));
					tpl.assign("IMG_THUMB", TextUtils.htmlEncode(obj.getString("thumbnail")));
					tpl.parse("main.image");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
		}
		numberOfPhotosLoaded+=numberOfPhotosToLoad;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {	
		super.onCreate(savedInstanceState);
		mHandler = new Handler();
		setTimedAction("Photos");
		
		firstLoad = true;
		
		ConnectivityCheck.isConnected(this, new ConnectivityCheck.ConnectivityDeterminedListener2() {
			@Override
			public void onConnectionDetermined(boolean connected, boolean captured) {
				// The gallery is built only when connected is true and captured is false;
				// otherwise a non-cancelable dialog appears whose only button closes the activity.
				if (connected && !captured) {
					setupPhotoGallery();
			    } else {
		    		new AlertDialog.Builder(Photos.this).setMessage(
		    				SyncEngine.localizeString(Photos.this, SyncEngine.localizeString(Photos.this, "noConnectionBody", "Please check that you have either a Wifi connection or access to the cellular data network and try again."))).setTitle(
		    						SyncEngine.localizeString(Photos.this, SyncEngine.localizeString(Photos.this, "noConnectionTitle","Unable to connect to the internet"))).setCancelable(
		    								false).setPositiveButton(SyncEngine.localizeString(Photos.this, "Dismiss"),
		    										new DialogInterface.OnClickListener() {
		    											public void onClick(DialogInterface dialog, int id) {
		    												Photos.this.finish();
		    											}
		    										}).create().show();
			    }
			}
		});
		
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
		    if (requestCode == SELECT_PICTURE) {
		        // data is read only for a successful SELECT_PICTURE result, and its URI is passed
		        // on as EXTRA_STREAM.
		        Uri selectedImageUri = data.getData();
		        Intent i = new Intent(this, UploadPicture.class);
		        i.putExtra(Intent.EXTRA_STREAM, selectedImageUri);
		        startActivity(i);
		    }
        }
     }
	
	public String getPhotoCaption(String url) {
		String caption = null;
		JSONArray images = null;
		try {
			images = new JSONObject(jsonString).getJSONArray("images");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		JSONObject obj;
		for(int i = 0; i < images.length(); i++) {
			try {
				obj = images.getJSONObject(i);
				if(obj.getString("full_image").equals(url)) {
					caption = obj.getString("caption");
					return caption;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
		}
		
		return caption;
	}
	
	@Override
	protected boolean shouldOverrideUrlLoading(final WebView view, String url) {
		// True keeps the web view from navigating itself; only URLs that are neither paging links
		// nor .jpg files get the base class's decision.
		boolean shouldOverride = true;
		String caption = getPhotoCaption(url);
		if(url.equals("nextpage://")) {

			// Example with 50 images: after the first page, 30 are counted as loaded, so 20
			// remain, and the next page starts at 30 with 12; then 8 remain, so it starts at 42
			// with 8; after that 0 remain and the link does nothing.
			int numberOfPhotosRemaining = numberOfPhotos - numberOfPhotosLoaded;
			if(numberOfPhotosRemaining > 12) {
				// Not on the last page but not first page either
				photosLoadStartPoint = numberOfPhotosLoaded;
				System.out.println("photo start point: " + photosLoadStartPoint);
				System.out.println("photos loaded: " + numberOfPhotosLoaded);
				numberOfPhotosToLoad  = 12;
				setupPhotoGallery();
			} else if(numberOfPhotosRemaining > 0 && numberOfPhotosRemaining <= 12) {
				// On the last page
				photosLoadStartPoint = numberOfPhotosLoaded;
				numberOfPhotosToLoad = numberOfPhotosRemaining;
				setupPhotoGallery();
			}

		}  else if(url.endsWith(".jpg")) {
			// Any URL ending in .jpg opens the single-photo screen with that URL and its caption,
			// which may be null.
			Intent intent = new Intent(this, Photo.class);
			intent.putExtra("img", url);
			intent.putExtra("caption", caption);
			startActivity(intent);
		} else {
			shouldOverride = super.shouldOverrideUrlLoading(view, url);
		}
		return shouldOverride;
	}
	
}
