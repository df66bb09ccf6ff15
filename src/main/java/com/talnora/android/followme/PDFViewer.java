/*
 * Shows a handout PDF as a swipeable series of page images, with per-page notes and bookmarks. The
 * launching intent carries a row id and a type. The handout row is read from the local database.
 * GetPagesTask then polls a split service until it returns a list of page image URLs, which are
 * stored on the shared handout and shown by PDFViewerFragment through PDFViewerPagerAdapter. The
 * shared currentPageNo keeps the pager, the action-bar arrows and subtitle, and PDFNotesFragment
 * in step; the notes sit in the right pane on a tablet and replace the viewer on a phone.
 */
package com.talnora.android.followme;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talnora.android.followme.Template.Template;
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

import java.io.InputStreamReader;
import java.net.URI;
import java.sql.Date;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

import uk.co.senab.photoview.PhotoView;

public class PDFViewer extends TimedDualPaneActivity {

	/**
	 * Icon sizes passed to Utils.getActionBarDrawable; onCreate doubles all three on a tablet,
	 * giving 30 by 40 icons and 30 for the arrows.
	 */
	int abIconWidth = 15;
	int abIconHeight = 20;
	int abArrowSize = 15;
	/**
	 * The loading dialog. Cancelling it replaces it with a non-cancelable "Cancelling" dialog, and
	 * onPostExecute dismisses whichever one pd holds at that moment.
	 */
	private ProgressDialog pd;
    /**
     * Set by cancelling the loading dialog or by onDestroy. The polling loop checks it between
     * requests, and onPostExecute uses it to choose between finishing and showing an error.
     */
    boolean cancelled = false;
    private boolean isTablet;
	
	ImageLoader imageLoader;
	/**
	 * Shared by every inner class; its handoutPages list stays null until the page task succeeds.
	 */
	Handout handout;
	
	/**
	 * Zero-based index of the page on screen. The subtitle and the notes hint show it plus one.
	 */
	private int currentPageNo;
	
	/**
	 * Values of the "type" extra. Besides choosing branches, they are spliced into table names, so
	 * "session" reads sessionHandouts and sessions.
	 */
	public static final String TYPE_PRODUCT = "product";
	public static final String TYPE_EXHIBITOR = "exhibitor";
	public static final String TYPE_SESSION = "session";
	public static final String TYPE_DOCUMENT = "document";
	
	/**
	 * Created on the first phone save and reused after that; dismissAllCroutons cancels it when a
	 * notes pane opens.
	 */
	Crouton noteSavedCrouton;
	
	/**
	 * Kept so getPages does not start a second task while one runs, and so onDestroy can cancel
	 * it.
	 */
	GetPagesTask getPagesTask;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The fragment manager cannot make the inner viewer and notes fragments again after a turn
		// or a restore, so none are restored: the pages load again as on a first start.
		super.onCreate(null);
		
        // These reads sit outside the try block below, so its error dialog does not cover a
        // missing bundle.
        Bundle extras = getIntent().getExtras();
        String handoutFMDataType = extras.getString("type");
        long handoutId = extras.getLong("handoutId");
        
        isTablet = Utils.isTablet(this);
        
        // The viewer pane gets two thirds of the width (weight 2 against 1), and the screen is
        // locked to landscape.
        if(isTablet) {
        	abIconHeight = abIconHeight * 2;
        	abIconWidth = abIconWidth * 2;
        	abArrowSize = abArrowSize * 2;
        	leftFragment.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 2));
			rightFragment.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        
        
        // Any failure in the database reads, the dialog or the image loader setup lands in the
        // catch. The catch reports it and shows a dialog whose OK button finishes the activity.
        try {
        	
        	handout = getHandout(handoutId, handoutFMDataType);
        	
        	// Must follow getHandout, since it reads the handout's type, owningId, serverId and
        	// permalink.
        	logStats();
        	
        	pd = ProgressDialog.show(this, ShellUtils.localizeString(this, "Please Wait"), ShellUtils.localizeString(this, "Loading PDF"));
            // Cancelling does not stop the request in flight: the loop sees the flag only after
            // the current request returns, and onPostExecute then finishes the activity.
            pd.setCancelable(true);
            
			pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
		        
		        public void onCancel(DialogInterface dialog) {
		            cancelled = true;
		            pd = ProgressDialog.show(PDFViewer.this, SyncEngine.localizeString(PDFViewer.this, "Please wait..."), SyncEngine.localizeString(PDFViewer.this, "Cancelling..."), true );
		            pd.setCancelable(false);
		        }
		    });
			
			// The disc cache lives in the app's files directory with hash-code file names;
			// PDFViewerFragment sets up the same configuration again when it is attached.
			imageLoader = ImageLoader.getInstance();
			ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
	        .discCache(new UnlimitedDiscCache(this.getFilesDir()))
	        .discCacheFileNameGenerator(new HashCodeFileNameGenerator()).build();
	         
			imageLoader.init(config);
			
			// The right pane stays hidden until a tablet user opens notes, and popNotesFragment
			// hides it again.
			rightFragment.setVisibility(View.GONE);
        	
			
			actionBar.setTitle(handout.name);
			
			// Pages arrive asynchronously; the viewer fragment is added only when the task
			// delivers them.
			getPages(handout);
        	
        } catch(Exception e) {
        	FMApplication.handleSilentException(e);
			e.printStackTrace();
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(SyncEngine.localizeString(this, "Error"));
			builder.setMessage(SyncEngine.localizeString(this, "Error loading PDF"));
			builder.setPositiveButton(SyncEngine.localizeString(this, "OK"), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
					finish();
				}
			});
			builder.setCancelable(true);
			builder.show();
        	
        }
	}
	
	/**
	 * A page load still running stops and leaves this activity alone: a turned phone's new
	 * activity loads the pages itself.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		cancelled = true;
		if(getPagesTask != null) {
			// cancel(false) does not interrupt a running request; the loop stops on the cancelled
			// flag set just above.
			getPagesTask.cancel(false);
		}
	}
	
	/**
	 * Called from the page task's success callback. It puts a fresh viewer in the left pane and
	 * records its tag, which onBackPressed and hideKeyboard read to tell what is showing.
	 */
	private void loadFirstPage() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        PDFViewerFragment pdfViewerFragment = new PDFViewerFragment();
        
        ft.replace(R.id.leftFragment, pdfViewerFragment, PDFViewerFragment.TAG);
		leftFragmentTag = PDFViewerFragment.TAG;
        ft.addToBackStack(null);
        ft.commit();
	}
	
	/**
	 * On a tablet the notes go into the right pane beside the viewer, after
	 * PhotoView.lockPhotoViews. On a phone they replace the viewer, so leftFragmentTag then names
	 * the notes fragment and back presses are routed to it. The back-stack entry lets
	 * popNotesFragment undo either case.
	 */
	private void loadNotesFrag() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
		PDFNotesFragment pdfNotesFragment = new PDFNotesFragment(handout, currentPageNo);
		if(isTablet) {
			PhotoView.lockPhotoViews();
			ft.replace(R.id.rightFragment, pdfNotesFragment, PDFNotesFragment.TAG);
			rightFragmentTag = PDFNotesFragment.TAG;
			rightFragment.setVisibility(View.VISIBLE);
		} else {
			ft.replace(R.id.leftFragment, pdfNotesFragment, PDFNotesFragment.TAG);
			leftFragmentTag = PDFNotesFragment.TAG;
		}
        ft.addToBackStack(null);
        ft.commit();
	}
	
	/**
	 * Builds a Handout from one of three row layouts. Product rows give url and title and always
	 * allow notes. Document rows give url, name and serverId, with no owning row. Every other type
	 * reads permalink, name, serverId and optional holdUntil and removeAfter. If no row matches,
	 * the reads after moveToFirst throw and onCreate shows its error dialog.
	 */
	private Handout getHandout(long handoutId, String type) {
		Handout mHandout = new Handout();
		mHandout.handoutId = handoutId;
		mHandout.type = type;
		
		if(type.equals(PDFViewer.TYPE_PRODUCT)) {
			Cursor handoutCursor = FMDatabase.getDatabase(PDFViewer.this).rawQuery("SELECT " + type + "Id, url, title  FROM " + type + "Handouts WHERE rowId = ?", new String[]{Long.toString(handoutId)});
			handoutCursor.moveToFirst();
			mHandout.permalink = handoutCursor.getString(handoutCursor.getColumnIndex("url"));
			mHandout.name = handoutCursor.getString(handoutCursor.getColumnIndex("title"));
			// Column 0 is the type's Id column, the row id of the owning record, used later by
			// getHandoutOwningName and logStats.
			mHandout.owningId = handoutCursor.getLong(0);
			mHandout.canTakeNotes = true;
			handoutCursor.close();
		} else if(type.equals(PDFViewer.TYPE_DOCUMENT)) {
			Cursor handoutCursor = FMDatabase.getDatabase(PDFViewer.this).rawQuery("SELECT serverId, name, url, type FROM documents WHERE rowId = ?", new String[]{Long.toString(handoutId)});
			handoutCursor.moveToFirst();
			
			mHandout.permalink = handoutCursor.getString(handoutCursor.getColumnIndex("url"));
			mHandout.name = handoutCursor.getString(handoutCursor.getColumnIndex("name"));
			mHandout.serverId = handoutCursor.getString(handoutCursor.getColumnIndex("serverId"));
			
			mHandout.canTakeNotes = true;
			
			handoutCursor.close();
		} else {
			Cursor handoutCursor = FMDatabase.getDatabase(PDFViewer.this).rawQuery("SELECT " + type + "Id, permalink, name, holdUntil, removeAfter, type, serverId FROM " + type + "Handouts WHERE rowId = ?", new String[]{Long.toString(handoutId)});
			handoutCursor.moveToFirst();
			mHandout.permalink = handoutCursor.getString(handoutCursor.getColumnIndex("permalink"));
			mHandout.name = handoutCursor.getString(handoutCursor.getColumnIndex("name"));
			mHandout.serverId = handoutCursor.getString(handoutCursor.getColumnIndex("serverId"));
			mHandout.owningId = handoutCursor.getLong(0);
			if(!handoutCursor.isNull(handoutCursor.getColumnIndex("holdUntil"))) {
				// holdUntil and removeAfter are stored in seconds and turned into milliseconds.
				// For example, 1400000000 becomes 1400000000000 ms.
				mHandout.holdUntil = new Date(handoutCursor.getLong(handoutCursor.getColumnIndex("holdUntil")) * 1000);
			}
			// A removeAfter date turns notes off for this handout; without one, notes are allowed.
			if(!handoutCursor.isNull(handoutCursor.getColumnIndex("removeAfter"))) {
				mHandout.removeAfter = new Date(handoutCursor.getLong(handoutCursor.getColumnIndex("removeAfter")) * 1000);
				mHandout.canTakeNotes = false;
			} else {
				mHandout.canTakeNotes = true;
			}
			handoutCursor.close();
		}
		
		// Stays null for documents.
		mHandout.owningName = getHandoutOwningName(this, mHandout);
		
		return mHandout;
	}
	
	/**
	 * Reads the owner's name from the plural table, for example "title" from sessions for a
	 * session handout, or "name" from exhibitors for an exhibitor handout. Documents have no owner
	 * and return null. The result becomes the email subtitle.
	 */
	public static String getHandoutOwningName(Context ctx, Handout handout) {
		String owningName = null;
		Cursor c;
		if(handout.type.equals(PDFViewer.TYPE_DOCUMENT)) {
			return owningName;
		} else if(handout.type.equals(PDFViewer.TYPE_SESSION)) {
			c = FMDatabase.getDatabase(ctx).rawQuery("SELECT title FROM " + handout.type + "s WHERE rowId = ?", new String[]{Long.toString(handout.owningId)});
		} else {
			c = FMDatabase.getDatabase(ctx).rawQuery("SELECT name FROM " + handout.type + "s WHERE rowId = ?", new String[]{Long.toString(handout.owningId)});
		}
		c.moveToFirst();
		owningName = c.getString(0);
		c.close();
		return owningName;
	}
	
	/**
	 * Filled by getHandout; handoutPages is set later by the page task's callback.
	 */
	public static class Handout {
		String permalink;
		String name;
		String type;
		String owningName;
		long owningId;
		long handoutId;
		boolean canTakeNotes;
		String serverId;
		Date holdUntil;
		Date removeAfter;
		ArrayList<HandoutPage> handoutPages;
	}
	
	public static class HandoutPage {
		public String url;
		public String noteText;
		/**
		 * Zero-based index taken from the server's list order.
		 */
		public int pageNumber;
		public boolean bookmarked;
	}
	
	/**
	 * A new task is made only when none exists or the last one finished. execute runs only on a
	 * pending task, because an AsyncTask can run once. A call while a task is running therefore
	 * does nothing. The callback stores the pages before adding the viewer, whose adapter reads
	 * them.
	 */
	private void getPages(Handout mHandout) {
		if(getPagesTask == null || getPagesTask.getStatus() == AsyncTask.Status.FINISHED) {
			getPagesTask = new GetPagesTask(mHandout.permalink, new GetPagesDelegate() {
				@Override
				public void onPagesReceieved(ArrayList<HandoutPage> pages) {
					handout.handoutPages = pages;
					loadFirstPage();
				}
			});
		}
		
		if(getPagesTask.getStatus() != AsyncTask.Status.RUNNING) {
			if(getPagesTask.getStatus() == AsyncTask.Status.PENDING) {
			
				getPagesTask.execute();
			}
		}
	}
    
	/**
	 * Polls the split service in the background and turns its "pages" array into HandoutPage
	 * objects; the progress type is unused.
	 */
	private class GetPagesTask extends AsyncTask<Void, Boolean, Boolean> {
		
		private String url;
		private ArrayList<HandoutPage> handoutPages;
		private GetPagesDelegate delegate;
		
		public GetPagesTask(String handoutUrl, GetPagesDelegate d) {
			// The handout URL is percent-encoded as a single query value, so its own ? and &
			// characters do not split the service URL.
			url = "http://m.pdf-service.example/pdf/split?url=" + Uri.encode(handoutUrl);
			delegate = d;
		}
		
        public void onPreExecute() {
        	
        }
        
		@Override
		protected Boolean doInBackground(Void... params) {
			boolean success;
			JSONObject pdfDataJson = null;
			boolean processing = true;

			// keep requesting until the server no longer reports "processing" or the user cancels
			do {
		        try {

		            // Each pass makes a new client and a full GET. There is no pause between
		            // passes, so a "processing" reply is followed at once by another request.
		            HttpClient httpclient = new DefaultHttpClient();
		            HttpResponse response = httpclient.execute(new HttpGet(new URI(url)) );
		            InputStreamReader in = new InputStreamReader(response.getEntity().getContent(), "UTF-8");
		            StringBuilder sb = new StringBuilder();
		            int len = 0;
		            char[] buffer = new char[1024];
		            // read returns -1 at the end of the stream, which stops the loop.
		            while ((len = in.read(buffer)) > 0) {
		                for(int j=0;j<len;j++)
		                {
		                	sb.append( buffer[j]);
		                }
		            }
		            pdfDataJson = new JSONObject(sb.toString());
		            // A response without "status" counts as finished. If a request or the parse
		            // throws, the loop ends and the pages count as not received.
		            processing = pdfDataJson.optString("status", "").equals("processing");
		        } catch (Exception e) {
		            e.printStackTrace();
		            processing = false;
		        }
		        
			} while(processing && !cancelled);
			
			// After the loop, pdfDataJson holds the last response that parsed, or null if none did.
			// "pages" must be an array of image URL strings. If it is missing or is not an array,
			// or nothing parsed, the exception makes the result false.
			if(!cancelled) {
				try {
					JSONArray pagesJson = pdfDataJson.getJSONArray("pages");
			        
					// pageNumber follows the array index, so the first URL is page 0 and shows as
					// "Page 1".
					handoutPages = new ArrayList<HandoutPage>();
					for(int i = 0; i < pagesJson.length(); i++) {
						HandoutPage page = new HandoutPage();
						page.pageNumber = i;
			    		page.url = pagesJson.getString(i);
			    		handoutPages.add(page);
			    	}
					success = true;
				} catch(Exception e) {
					success = false;
					e.printStackTrace();
				}
			} else {
				success = false;
			}
			
			return success;
		}
		
		/**
		 * Runs on the UI thread, and the dialog is dismissed in every outcome. Success hands the
		 * pages to the delegate, and a failure after a cancel finishes the activity. Any other
		 * failure shows an alert crouton and leaves the screen without pages.
		 */
		public void onPostExecute(Boolean result) {
			if(pd != null && pd.isShowing()) {
				pd.dismiss();
			}
			if(result) {
				delegate.onPagesReceieved(handoutPages);
			} else if(cancelled) {
				finish();
			} else {
				Crouton.makeText(PDFViewer.this, SyncEngine.localizeString(PDFViewer.this, "Error"), Style.ALERT).show();
			}
		}
	}
	
	public interface GetPagesDelegate {
		void onPagesReceieved(ArrayList<HandoutPage> pages);
	}
	
	static private DisplayImageOptions pdfViewerDisplayImageOptions;
	/**
	 * Built once and shared. It shows badimage while loading or for an empty URI and caches in
	 * memory and on disc. RGB_565 uses two bytes per pixel instead of four, halving the memory of
	 * each page bitmap.
	 */
	private static DisplayImageOptions getPDFViewerDisplayImageOptions() { 
		if(pdfViewerDisplayImageOptions == null) {
			pdfViewerDisplayImageOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.badimage)
				.showImageForEmptyUri(R.drawable.badimage)
				.cacheInMemory(true)
				.cacheOnDisc(true)
				.considerExifParams(false)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.build();
		}
		return pdfViewerDisplayImageOptions;
	}
	
	/**
	 * Inner class, so it reads the activity's handout and currentPageNo directly. It is added only
	 * after the pages arrive, so handoutPages is set whenever it runs.
	 */
	private class PDFViewerFragment extends TimedFragment {
	    public static final String TAG = "PDFViewerFragment";
	    
	    View mainLayout;
		ViewPager pager;
		
		PDFViewerPagerAdapter pdfViewerPagerAdapter;
		
		ImageLoader imageLoader;
		
		@Override
	    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			
			// pager_layout must contain a ViewPager with the id pager.
			mainLayout = inflater.inflate(R.layout.pager_layout, null);
			
			pager = (ViewPager) mainLayout.findViewById(R.id.pager);
		
	    	return mainLayout;
	    }
		
		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);

			setHasOptionsMenu(true);
			
			
			imageLoader = ImageLoader.getInstance();
			ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(activity)
	        .discCache(new UnlimitedDiscCache(activity.getFilesDir()))
	        .discCacheFileNameGenerator(new HashCodeFileNameGenerator()).build();
	         
			imageLoader.init(config); 
			
		}
		
		public void loadFirstImage() {
			loadImage(0);
		}
		
		/**
		 * Arrow presses call this with currentPageNo minus or plus one. addActionBarArrows offers
		 * active arrows only while that stays inside the page range.
		 */
		public void loadImage(int pageNumber) {
			currentPageNo = pageNumber;
			loadImage();
		}
		
		/**
		 * Each call attaches a new adapter, so the pager builds its page views again and
		 * ImageLoader serves them from its caches. The subtitle and notes are updated here
		 * directly because setCurrentItem runs before the listener is installed on the first call.
		 */
		private void loadImage() {
			pdfViewerPagerAdapter = new PDFViewerPagerAdapter();
			pager.setAdapter(pdfViewerPagerAdapter);
			pager.setCurrentItem(currentPageNo);
			updateActionBar();
			updateNotesFrag();
			pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				
				@Override
				public void onPageSelected(int newPosition) {
					// Swipes keep currentPageNo, the subtitle, the arrows and any open notes pane
					// on the same page.
					currentPageNo = newPosition;
					updateActionBar();
					updateNotesFrag();
				}
				
				@Override
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
				
				@Override
				public void onPageScrollStateChanged(int state) {}
			});
		}
		
		/**
		 * Only an added notes fragment is refreshed. On a tablet both panes are visible, so a page
		 * change reloads the note text for the new page.
		 */
		private void updateNotesFrag() {
			PDFNotesFragment pdfNotesFragment = (PDFNotesFragment) getSupportFragmentManager().findFragmentByTag(PDFNotesFragment.TAG);
			if(pdfNotesFragment != null) {
				if(pdfNotesFragment.isAdded()) {
					pdfNotesFragment.update();
				}
			}
		}
		
		@Override
		public void onResume() {
			super.onResume();
			updateActionBar();
			loadImage();
		}
		
		@Override
		public void onPrepareOptionsMenu(Menu menu) {
			menu.clear();
			
			MenuItem send = menu.add(SyncEngine.localizeString(PDFViewer.this, "Email Notes"));
			send.setIcon(Utils.getActionBarDrawable(PDFViewer.this, R.drawable.messages, abIconWidth, abIconHeight));
			MenuItemCompat.setShowAsAction(send, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);
			
			if(handout.canTakeNotes) {
				MenuItem note = menu.add(SyncEngine.localizeString(PDFViewer.this, "Take Notes"));
				note.setIcon(Utils.getActionBarDrawable(PDFViewer.this, R.drawable.notes_ab, abIconWidth, abIconHeight));
				MenuItemCompat.setShowAsAction(note, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);
			}
			
			MenuItem favorite = menu.add("Favorite");
			if(UserDatabase.isHandoutPageBookmarked(PDFViewer.this, handout, currentPageNo)) {
				favorite.setIcon(Utils.getActionBarDrawable(PDFViewer.this, R.drawable.favorite_actionbar, abIconWidth + 5, abIconHeight));
			} else {
				favorite.setIcon(Utils.getActionBarDrawable(PDFViewer.this, R.drawable.unfavorite_actionbar, abIconWidth + 5, abIconHeight));
			}
			MenuItemCompat.setShowAsAction(favorite, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
			
			addActionBarArrows(menu);
		}
	    
	    @Override
	    public boolean onOptionsItemSelected(MenuItem item) {
	        boolean retval = true;
	        if (item.getTitle().equals("Favorite")) {
	        	UserDatabase.toggleHandoutPageBookmark(PDFViewer.this, handout, currentPageNo);
	        	// Redraws the menu so the favorite icon shows the new state.
	        	supportInvalidateOptionsMenu();
	        } else if(item.getTitle().equals(SyncEngine.localizeString(PDFViewer.this, "Take Notes"))) {
	        	loadNotesFrag();
	        } else if(item.getTitle().equals(SyncEngine.localizeString(PDFViewer.this, "Email Notes"))) {
	        	emailHandout();
	        } else if(item.getTitle().equals("leftActive") || item.getTitle().equals("rightActive")) {
	        	//update note for current page
	        	if(isTablet) {
	        		// On a tablet the note in the right pane is saved first, because the page
	        		// change below reloads that pane for the new page.
	        		saveNotes();
	        	}
	        	
	        	if(item.getTitle().equals("leftActive")) {
	        		loadImage(currentPageNo - 1);	
	        	} else {
	        		loadImage(currentPageNo + 1);
	        	}
	        	
	        } else if(!item.getTitle().equals("leftDeactivated") && !item.getTitle().equals("rightDeactivated")) {
	            retval = super.onOptionsItemSelected(item);
	        }
	        return retval;
	    }
	}
	
	/**
	 * Page views come from the shared handout's list; instantiateItem returns the layout view
	 * itself, so isViewFromObject compares the two directly.
	 */
	private class PDFViewerPagerAdapter extends PagerAdapter {
		private LayoutInflater inflater;
		
		public PDFViewerPagerAdapter() {
			inflater = LayoutInflater.from(PDFViewer.this);
		}

		@Override
		public int getCount() {
			return handout.handoutPages.size();
		}
		
		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view.equals(object);
		}
		
		@Override
		public Object instantiateItem(ViewGroup view, int position) {
			// item_pager_image must contain a PhotoView with id image, a RelativeLayout
			// loadingPanel and a TextView photoCaption.
			View imageLayout = inflater.inflate(R.layout.item_pager_image, view, false);
			assert imageLayout != null;
	 		final PhotoView imageView = (PhotoView) imageLayout.findViewById(R.id.image);
	 		imageView.setMaximumScale(100);
			final RelativeLayout loadingPanel = (RelativeLayout) imageLayout.findViewById(R.id.loadingPanel);
			final TextView photoCaption = (TextView) imageLayout.findViewById(R.id.photoCaption);
			photoCaption.setVisibility(View.GONE);
			
			// The spinner shows while a page loads. Every end state, including failure and
			// cancellation, swaps the spinner back for the image view.
			imageLoader.displayImage(handout.handoutPages.get(position).url, imageView, PDFViewer.getPDFViewerDisplayImageOptions(), new ImageLoadingListener() {
				
				@Override
				public void onLoadingStarted(String imageUri, View loadedView) {
					imageView.setVisibility(View.GONE);
					loadingPanel.setVisibility(View.VISIBLE);
				}
				
				@Override
				public void onLoadingFailed(String imageUri, View loadedView, FailReason failReason) {
					imageView.setVisibility(View.VISIBLE);
					loadingPanel.setVisibility(View.GONE);
				}
				
				@Override
				public void onLoadingComplete(String imageUri, View loadedView,
						Bitmap bitmap) {
					imageView.setVisibility(View.VISIBLE);
					loadingPanel.setVisibility(View.GONE);
				}
				
				@Override
				public void onLoadingCancelled(String imageUri, View loadedView) {
					imageView.setVisibility(View.VISIBLE);
					loadingPanel.setVisibility(View.GONE);
				}
			});
			
			view.addView(imageLayout, 0);
			return imageLayout;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}
	}

	/**
	 * A cancelable dialog whose OK button only closes it. handlePDFAction calls it whenever the
	 * connection check fails or reports a captured connection.
	 */
	static private void showPDFConnectivityError(Context ctx) {
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setTitle(SyncEngine.localizeString(ctx, "Email Account Needed"));
		builder.setMessage(SyncEngine.localizeString(ctx, "You need an email account configured on your device to email your notes."));
		builder.setPositiveButton(SyncEngine.localizeString(ctx, "OK"),	new DialogInterface.OnClickListener() {
					
			@Override
			public void onClick(DialogInterface dialog, int id) {
			}
		});
		builder.setCancelable(true);
		builder.show();
	}
	
	/**
	 * Inner class that edits the note for the activity's currentPageNo on handout h. update loads
	 * the note, and saveNote writes it. originalNoteText keeps what was loaded so
	 * backButtonPressed can tell whether the field changed.
	 */
	private class PDFNotesFragment extends TimedFragment {
		
		public static final String TAG = "PDFNotesFragment";
	    
		View mainLayout;
		private String originalNoteText;
		private Handout h;
		
		public PDFNotesFragment(Handout h, int page) {
			this.h = h;
			
		}
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
		        Bundle savedInstanceState) {
			
			mainLayout = inflater.inflate(R.layout.notes, null);
			
			return mainLayout;
		}
		
		
		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			
			setHasOptionsMenu(true);
			
			final EditText noteField = (EditText) mainLayout.findViewById(R.id.noteEditText);
			noteField.setPadding(5, 5, 5, 5);
			// post runs the focus request on the UI thread after the current work, once the field
			// is attached.
			noteField.post(new Runnable() {
				@Override
				public void run() {
					noteField.requestFocus();
				}
			});
			
			update();
			
			// A "Note Saved" crouton left from an earlier save is cancelled when the pane opens.
			dismissAllCroutons();
		}
		
		/**
		 * Reads the note for the activity's current page each time, so opening the pane and
		 * changing pages both land here. The hint is one-based: index 2 gives "<name> Page 3
		 * notes". A null note empties the field; otherwise the cursor goes to the end of the text.
		 */
		public void update() {
			final EditText noteField = (EditText) mainLayout.findViewById(R.id.noteEditText);
			
			originalNoteText = UserDatabase.getHandoutNoteText(PDFViewer.this, h, currentPageNo);
			
			noteField.setHint(h.name + " " + SyncEngine.localizeString(PDFViewer.this, "Page") + " "  + (currentPageNo + 1) + " " + SyncEngine.localizeString(PDFViewer.this, "notes"));
			if(originalNoteText != null) {
				noteField.setText(originalNoteText);
				noteField.setSelection(originalNoteText.length());
			} else {
				noteField.setText("");
			}
		}
		
		public void saveNote() {
			final EditText noteField = (EditText) mainLayout.findViewById(R.id.noteEditText);
			
			// Trimmed here and in backButtonPressed the same way, so edits that only add
			// surrounding spaces compare as unchanged.
			String newNoteText = noteField.getText().toString().trim();
			// The page's image URL is saved with the note, taken from handoutPages at the same
			// index.
			UserDatabase.saveHandoutNotes(activity, h, currentPageNo, newNoteText, handout.handoutPages.get(currentPageNo).url);
		}
		
		@Override
		public void onPrepareOptionsMenu(Menu menu) {
			menu.clear();
			
			MenuItemCompat.setShowAsAction(menu.add(SyncEngine.localizeString(activity, "Save")), MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
			addActionBarArrows(menu);
		}
		
		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			boolean retval = true;
			
			if(item.getTitle().equals(SyncEngine.localizedStringResource(activity, "Save"))) {
				hideKeyboard();
				saveNote();
				popNotesFragment(true);
			} else if(item.getTitle().equals("leftActive") || item.getTitle().equals("rightActive")) {
	        	//update note for current page
	        	saveNotes();
	        	
	        	if(item.getTitle().equals("leftActive")) {
	        		currentPageNo = currentPageNo - 1;
	        	} else {
	        		currentPageNo = currentPageNo + 1;
	        	}
	        	// Looked up by tag; when found and added, this is the fragment now on screen.
	        	PDFNotesFragment pdfNotesFragment = (PDFNotesFragment) getSupportFragmentManager().findFragmentByTag(PDFNotesFragment.TAG);
				if(pdfNotesFragment != null) {
					if(pdfNotesFragment.isAdded()) {
						pdfNotesFragment.update();
						supportInvalidateOptionsMenu();
						updateActionBar();
					}
				}
	        	
	        } else if(!item.getTitle().equals("leftDeactivated") && !item.getTitle().equals("rightDeactivated")) {
	            retval = super.onOptionsItemSelected(item);
	        }
	        return retval;
		}
		
		public void hideKeyboard() {
			final EditText noteField = (EditText) mainLayout.findViewById(R.id.noteEditText);
			// Uses the note field's window token to close the soft keyboard.
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(noteField.getWindowToken(),0);
		}
		
		/**
		 * A null originalNoteText means no note was stored, and it compares as an empty note, so
		 * text typed on such a page asks too. "Yes" saves but keeps the notes pane open. "Cancel"
		 * keeps everything as it is.
		 */
		public void backButtonPressed() {
			
			final EditText noteField = (EditText) mainLayout.findViewById(R.id.noteEditText);
			
			String newNoteText = noteField.getText().toString().trim();
			
			// For example, a page with no stored note and an empty field leaves at once, with no
			// prompt.
			if((originalNoteText == null ? "" : originalNoteText).equals(newNoteText)) {
				popNotesFragment(false);
			} else {
				AlertDialog d = new AlertDialog.Builder(PDFViewer.this)
				.setTitle(SyncEngine.localizeString(PDFViewer.this, "Save Changes"))
				.setMessage(SyncEngine.localizeString(PDFViewer.this, "discardNotePrompt", "You have made changes to your notes without saving them. Would you like to save them?"))
				.setNegativeButton(SyncEngine.localizeString(PDFViewer.this, "Cancel"), new DialogInterface.OnClickListener() {
					
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
					}
				})
				.setNeutralButton(SyncEngine.localizeString(PDFViewer.this, "No"), new DialogInterface.OnClickListener() {
					
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
						// "No" leaves without saving, so the typed text is dropped.
						popNotesFragment(false);
					}
				})
				.setPositiveButton(SyncEngine.localizeString(PDFViewer.this, "Yes"), new DialogInterface.OnClickListener() {
					
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
						saveNote();
					}
				})
				.create();
				d.show();
			}
		}
	}
	
	/**
	 * Opens the viewer for a handout row id after an asynchronous connectivity check. Only a
	 * connected, not captured network starts the activity; anything else shows the connectivity
	 * dialog.
	 */
	static public void handlePDFAction(final Context ctx, final long handoutId, final String type) {
		ConnectivityCheck.isConnected(ctx, new ConnectivityCheck.ConnectivityDeterminedListener2() {
			@Override
			public void onConnectionDetermined(boolean connected, boolean captured) {
				if(connected && !captured) {
					Intent i = new Intent(ctx, PDFViewer.class);
					i.putExtra("handoutId", handoutId);
					i.putExtra("type", type);
					ctx.startActivity(i);
				} else {
					showPDFConnectivityError(ctx);
				}
			}
		});
	}
	
	/**
	 * Resolves a serverId to a row id in documents or the type's handout table, then acts like the
	 * overload above. The cursor stays open until the callback, because the row id is read inside
	 * it; both callback branches close it. With no matching row, the cursor is closed and nothing
	 * opens.
	 */
	static public void handlePDFAction(final Context ctx, String serverId, final String type) {
		String table;
		if(type.equals(PDFViewer.TYPE_DOCUMENT)) {
			table = "documents";
		} else {
			table = type + "Handouts";
		}
		final Cursor handout = FMDatabase.getDatabase(ctx).rawQuery("SELECT rowId FROM " + table + " WHERE serverId = ?", new String[]{serverId});
		if(handout.moveToFirst()) {
			ConnectivityCheck.isConnected(ctx, new ConnectivityCheck.ConnectivityDeterminedListener2() {
				@Override
				public void onConnectionDetermined(boolean connected, boolean captured) {
					if(connected && !captured) {
						Intent i = new Intent(ctx, PDFViewer.class);
						i.putExtra("handoutId", handout.getLong(0));
						i.putExtra("type", type);
						
						handout.close();
						ctx.startActivity(i);
					} else {
						handout.close();
						showPDFConnectivityError(ctx);
						// This branch shows two dialogs: the one from showPDFConnectivityError and
						// this "Error" one.
						AlertDialog.Builder b = new AlertDialog.Builder(ctx);
						b.setTitle(SyncEngine.localizeString(ctx, "Error"));
						b.setMessage(SyncEngine.localizeString(ctx, "You must be connected to the internet to download the PDF."));
						b.setPositiveButton(SyncEngine.localizeString(ctx, "Ok"), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
						b.create().show();
					}
				}
			});
		} else {
			handout.close();
		}
	}
	
	/**
	 * Gives "Edit Notes on Handout" when the handout has any page bookmark or any notes, and "Take
	 * Notes on Handout" otherwise.
	 */
	static public String getHandoutButtonText(Context ctx, long handoutId, String type) {
		String buttonText;
		if(UserDatabase.handoutHasPageBookmark(ctx, handoutId, type) || UserDatabase.handoutHasNotes(ctx, handoutId, type)) {
			buttonText = SyncEngine.localizeString(ctx, "Edit Notes on Handout");
		} else {
			buttonText = SyncEngine.localizeString(ctx, "Take Notes on Handout");
		}
		
		return buttonText;
	}
	
	static public String getHandoutButtonText(Context ctx, String serverId, String type) {
		String table;
		if(type.equals(PDFViewer.TYPE_DOCUMENT)) {
			table = "documents";
		} else {
			table = type + "Handouts";
		}
		
		// If no row has this serverId, getLong below throws out of this method.
		Cursor handout = FMDatabase.getDatabase(ctx).rawQuery("SELECT rowId FROM " + table + " WHERE serverId = ?", new String[]{serverId});
		handout.moveToFirst();
		String text = getHandoutButtonText(ctx, handout.getLong(0), type);
		handout.close();
		return text;
	}
	
	/**
	 * Arrows appear only when there is more than one page. With 5 pages, index 0 gives
	 * leftDeactivated and rightActive, and index 4 gives leftActive and rightDeactivated. The
	 * titles are what onOptionsItemSelected matches on.
	 */
	private void addActionBarArrows(Menu menu) {
		MenuItem left;
		MenuItem right;
		
		if(handout.handoutPages.size() > 1) {
			
			if(currentPageNo > 0) {
				left = menu.add("leftActive");
				left.setIcon(Utils.getActionBarDrawable(this, R.drawable.back_small_white_2x, abArrowSize));
			} else {
				left = menu.add("leftDeactivated");
				left.setIcon(Utils.getActionBarDrawable(this, R.drawable.back_small_gray_2x, abArrowSize));
			}
			MenuItemCompat.setShowAsAction(left, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
			
			if(currentPageNo < handout.handoutPages.size() - 1) {
				right = menu.add("rightActive");
				right.setIcon(Utils.getActionBarDrawable(this, R.drawable.forward_small_white_2x, abArrowSize));
			} else {
				right = menu.add("rightDeactivated");
				right.setIcon(Utils.getActionBarDrawable(this, R.drawable.forward_small_gray_2x, abArrowSize));
			}
			MenuItemCompat.setShowAsAction(right, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
		}
	}
	
	/**
	 * Builds the notes email as HTML from the notes_email template. Bookmarked pages (not deleted)
	 * and non-empty notes for this handout id and type go into maps keyed by page index. Each page
	 * with either gets an image link and a note block. The result is "" when there are no pages,
	 * no bookmarks or notes, or the template yields null.
	 */
	private static String getHandoutEmailBody(Context ctx, Handout handout) {
		String html = "";
		ArrayList<HandoutPage> handoutPages = handout.handoutPages;
		
		if(handout == null || handoutPages == null || handoutPages.isEmpty()) {
			//missing relevant data. abort.
		} else {
			HashMap<Integer, Boolean> bookmarkMap = new HashMap<Integer, Boolean>();
			HashMap<Integer, String> noteMap = new HashMap<Integer, String>();
			
			String args[] = {Long.toString(handout.handoutId), handout.type};
			Cursor bookmarked = UserDatabase.getDatabase(ctx).rawQuery("SELECT page FROM userHandoutBookmarks WHERE handoutId = ? AND type = ? AND (isDeleted IS NULL or isDeleted = 0) ORDER BY page ASC", args);
			while(bookmarked.moveToNext()) {
				bookmarkMap.put(bookmarked.getInt(0), true);
			}
			bookmarked.close();
			Cursor note = UserDatabase.getDatabase(ctx).rawQuery("SELECT handoutPage, notes FROM userHandoutNotes WHERE handoutId = ? AND type = ? ORDER BY handoutPage ASC", args);
			while(note.moveToNext()) {
				// Null or empty notes are left out, so a page is included only if it is bookmarked
				// or has text.
				if(!note.isNull(1) && note.getString(1).length() > 0) {
					noteMap.put(note.getInt(0), note.getString(1));
				}
			}
			note.close();
			
			if(bookmarkMap.isEmpty() && noteMap.isEmpty()) {
				//No bookmarks or notes. abort.
			} else {
				
				Template tpl = FMTemplateTheme.getTemplate(ctx, "notes_email", false);
				
				tpl.assign("TITLE", handout.name);
				
				if(handout.owningName != null) {
					tpl.assign("SUBTITLE", handout.owningName);
				} else {
					tpl.assign("SUBTITLE", "");
				}
				
				// Map keys are compared with the list index i, which equals pageNumber because the
				// task numbered pages by index.
				for(int i = 0; i < handoutPages.size(); i++) {
					boolean hasBookmark = bookmarkMap.containsKey(i);
					
					String noteText = noteMap.get(i);
					boolean hasNote = noteText != null;
					
					if(hasBookmark || hasNote) {
						HandoutPage handoutPage = handoutPages.get(i);
						tpl.assign("IMAGEURL", handoutPage.url);
						// Index 0 reads as "<name> page 1".
						tpl.assign("IMAGELINKTEXT", handout.name + " " + SyncEngine.localizeString(ctx, "page") + " " + (handoutPage.pageNumber + 1));
						// Blocks are parsed innermost first: imagelink inside note_page, then
						// note, then main after the loop.
						tpl.parse("main.note.note_page.imagelink");
						if(hasNote){
							tpl.assign("TEXT", noteText);
						} else {
							tpl.assign("TEXT", "");
						}
						
						tpl.parse("main.note.note_page");
					}
				}
	
				tpl.parse("main.note");
				tpl.parse("main");
		        
				html = tpl.out();
				
				if(html == null) {
					html = "";
				}
			}

		}
		
		return html;
	}
	
	/**
	 * The body may be empty, for example when the handout has no bookmarks or notes.
	 */
	private void emailHandout() {
		Utils.startGmailIntent(this, getHandoutEmailBody(this, handout));
	}
	
	private void dismissAllCroutons() {
		if(noteSavedCrouton != null) {
			noteSavedCrouton.cancel();
		}
	}
	
	/**
	 * When the notes fill the left pane on a phone, back goes to the notes fragment, which may ask
	 * to save. Otherwise the activity finishes at once, including on a tablet with notes open on
	 * the right.
	 */
	@Override
	public void onBackPressed() {
		if(leftFragmentTag.equals(PDFNotesFragment.TAG)) {
			PDFNotesFragment pdfNotesFragment = (PDFNotesFragment) getSupportFragmentManager().findFragmentByTag(PDFNotesFragment.TAG);
			pdfNotesFragment.backButtonPressed();
		} else {
			finish();
		}
	}
	
	/**
	 * Pops the notes transaction, bringing back the viewer. The confirmation crouton shows only on
	 * a phone after a save, and a tablet hides the right pane instead.
	 */
	private void popNotesFragment(boolean saved) {
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		getSupportFragmentManager().popBackStack();
		// Runs before the tag is reset below, because hideKeyboard acts only while the tag still
		// names the notes fragment.
		hideKeyboard();
		
		leftFragmentTag = PDFViewerFragment.TAG;
		
		if(saved && !isTablet) {
			if(noteSavedCrouton == null) {
				noteSavedCrouton = Crouton.makeText(this, SyncEngine.localizeString(this, "Note Saved"), Style.CONFIRM);
			}
			noteSavedCrouton.show();
		}
		
		if(isTablet) {
			rightFragment.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Acts only when the notes hold the left pane, the phone layout.
	 */
	private void hideKeyboard() {
		if(leftFragmentTag.equals(PDFNotesFragment.TAG)) {
			PDFNotesFragment pdfNotesFragment = (PDFNotesFragment) getSupportFragmentManager().findFragmentByTag(PDFNotesFragment.TAG);
			if(pdfNotesFragment != null) {
				if(pdfNotesFragment.isAdded()) {
					pdfNotesFragment.hideKeyboard();
				}
			}
		}
	}
	

	
	/**
	 * Logs one action per handout type. Session and product handouts first look up the owning
	 * row's serverId, which needs that row to exist.
	 */
	private void logStats() {
		String type = handout.type;
		Cursor sessionCursor;
		Cursor productCursor;
		
		if(type.equals(TYPE_EXHIBITOR)) {
			UserDatabase.logAction(this, "Taking Notes On Exhibitor Handout", handout.serverId, Long.toString(handout.owningId));
		} else if(type.equals(TYPE_SESSION)) {
			sessionCursor = FMDatabase.getDatabase(PDFViewer.this).rawQuery("SELECT serverId FROM sessions WHERE rowId = ?", new String[]{Long.toString(handout.owningId)});
			sessionCursor.moveToFirst();
			UserDatabase.logAction(this, "Taking Notes On Event Handout", handout.serverId, sessionCursor.getString(0));
			sessionCursor.close();
		} else if(type.equals(TYPE_PRODUCT)) {
			productCursor = FMDatabase.getDatabase(PDFViewer.this).rawQuery("SELECT serverId FROM products WHERE rowId = ?", new String[]{Long.toString(handout.owningId)});
			productCursor.moveToFirst();
			UserDatabase.logAction(this, "Taking Notes On Product Handout", productCursor.getString(0), handout.permalink);
			productCursor.close();
		} else if(type.equals(TYPE_DOCUMENT)) {
			UserDatabase.logAction(this, "Taking Notes On Daily/Doc", handout.serverId, handout.permalink);
		}
	}
	
	/**
	 * Saves the note of an added notes fragment; the arrow handlers call it before changing page.
	 */
	public void saveNotes() {
		PDFNotesFragment pdfNotesFragment = (PDFNotesFragment) getSupportFragmentManager().findFragmentByTag(PDFNotesFragment.TAG);
		if(pdfNotesFragment != null) {
			if(pdfNotesFragment.isAdded()) {
				pdfNotesFragment.saveNote();
			}
		}
	}
	
	/**
	 * Index 2 of 10 pages gives "Page 3 of 10". The menu is invalidated so the arrows and favorite
	 * icon follow the page.
	 */
	private void updateActionBar() {
		actionBar.setSubtitle(SyncEngine.localizeString(this, "Page") + " " + (currentPageNo + 1) + " " + SyncEngine.localizeString(this, "of") + " " + handout.handoutPages.size());
		supportInvalidateOptionsMenu();
	}
}
