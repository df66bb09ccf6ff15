/*
 * Drives the app's two photo screens, the HTML gallery (Photos) and the grid gallery
 * (PhotoGalleryActivity), through Robolectric, and checks what they show against the JSON picture
 * list read straight from the server at m.eventapp.example. Each test reaches a screen in one of
 * two ways: it taps a dashboard link through the WebView client, or it writes the show
 * abbreviation into preferences and builds the screen directly. Each test then polls with waitFor
 * until background loads settle. Counts are read live from serverPictures and never fixed, since
 * uploads and flags persist on the server between tests.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.talnora.android.followme.DataTypes.GalleryPhoto;
import com.talnora.android.followme.idio2014.R;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * waitFor, waitForDialog, waitForStart, click and syncedShow are inherited from AppTest; there are
 * no static imports for them.
 */
public class PhotosTest extends AppTest {

	@Before
	public void setUp() throws Exception {
		// ImageLoader is a process-wide singleton, so it is destroyed when already inited and no
		// test inherits one set up by an earlier test.
		if (ImageLoader.getInstance().isInited()) ImageLoader.getInstance().destroy();
	}

	/** The pictures the stand-in lists now (uploads and flags of earlier tests included). */
	private static JSONArray serverPictures() throws Exception {
		// Defaults to test-show2, the show the dashboard helper opens, so these counts match what
		// the dashboard's screens fetch.
		return serverPictures("test-show2");
	}

	private static JSONArray serverPictures(String abbr) throws Exception {
		// Bypasses the app, so tests compare the screens with the server's current answer; the
		// images array also gives the order the screens are expected to follow.
		try (InputStream in = new URL("http://m.eventapp.example/" + abbr + "/pictures/json").openStream()) {
			return new JSONObject(new String(in.readAllBytes(), "UTF-8")).getJSONArray("images");
		}
	}

	/** Posts a picture to the show's pictures as UploadPicture does. */
	private static void upload(String abbr, String caption, byte[] image) throws Exception {
		// The caption is URL-encoded because it can hold non-ASCII text, as the "Café n" captions
		// do; the image bytes are sent as the request body.
		HttpURLConnection c = (HttpURLConnection) new URL("http://m.eventapp.example/" + abbr + "/pictures/upload?caption=" + URLEncoder.encode(caption, "UTF-8")).openConnection();
		c.setDoOutput(true);
		c.getOutputStream().write(image);
		// getInputStream makes the request complete and throws on an HTTP error status, so a
		// failed upload stops the test here; the reply itself is discarded.
		c.getInputStream().close();
	}

	/**
	 * Walks the view tree depth first and returns true at the first TextView whose whole text
	 * equals the string; partial matches don't count.
	 */
	private static boolean showsText(View v, String text) {
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return true;
		// Because the loop condition tests instanceof first, a leaf view ends the loop at once and
		// the casts are only reached for ViewGroups.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			if (showsText(((ViewGroup) v).getChildAt(i), text)) return true;
		}
		return false;
	}

	/** A fresh install synced with test-show2, on its dashboard. */
	private static ScreenRenderer dashboard() {
		return Robolectric.buildActivity(ScreenRenderer.class, syncedShow()).setup().get();
	}

	private static void show(String abbr) {
		// commit writes synchronously, so a screen built right after this call already reads the
		// new abbreviation.
		ShellUtils.getShellSharedPreferences(RuntimeEnvironment.getApplication(), "Prefs", 0).edit().putString("fm_abbreviation", abbr).commit();
	}

	/** Taps the link on the screen and starts the screen it opens. */
	@SuppressWarnings("unchecked")
	private static <T extends Activity> T start(FMTemplateTheme screen, String link) throws Exception {
		WebView web = (WebView) screen.findViewById(R.id.webview);
		// The WebView client must claim the link; the activity it started is then built from that
		// same intent, so the caller's type parameter must match the class named there or the
		// assignment throws ClassCastException.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link));
		Intent intent = shadowOf(screen).getNextStartedActivity();
		return (T) Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
	}

	private static String html(Photos photos) {
		WebView web = (WebView) photos.findViewById(R.id.webview);
		// Polls until the WebView has been handed HTML through loadDataWithBaseURL, then returns
		// the most recent markup.
		return waitFor(() -> shadowOf(web).getLastLoadDataWithBaseURL() == null ? null : shadowOf(web).getLastLoadDataWithBaseURL().data);
	}

	private static ListAdapter grid(PhotoGalleryActivity gallery, int count) {
		// Polls until the grid exists, has an adapter, and that adapter holds exactly count items;
		// callers use this to wait out loads and removals alike, since any other count keeps it
		// polling.
		return waitFor(() -> {
			PullToRefreshGridView ptr = (PullToRefreshGridView) gallery.findViewById(R.id.pull_to_refresh_gridview);
			ListAdapter a = ptr == null ? null : ptr.getRefreshableView().getAdapter();
			return a != null && a.getCount() == count ? a : null;
		});
	}

	private static PhotoDetailFragment openDetail(PhotoGalleryActivity gallery, ListAdapter adapter, String id) {
		// The id must be in the adapter: the search stops only on a match.
		int position = 0;
		while (!((GalleryPhoto) adapter.getItem(position)).id.equals(id)) position++;
		GridView grid = ((PullToRefreshGridView) gallery.findViewById(R.id.pull_to_refresh_gridview)).getRefreshableView();
		// Clicks that position with no view, then waits for the detail fragment to be added under
		// PhotoDetailFragment.TAG.
		grid.performItemClick(null, position, 0);
		PhotoDetailFragment detail = waitFor(() -> (PhotoDetailFragment) gallery.getSupportFragmentManager().findFragmentByTag(PhotoDetailFragment.TAG));
		// position is copied into a final local for the lambda; the wait makes sure the pager
		// shows the clicked photo before the caller acts on it.
		final int at = position;
		waitFor(() -> detail.getView() != null && ((ViewPager) detail.getView().findViewById(R.id.pager)).getCurrentItem() == at);
		return detail;
	}

	private static void menu(Activity activity, String title) {
		// A RoboMenuItem built this way carries only a title, and the assertion requires the
		// activity to report the item as handled.
		RoboMenuItem item = new RoboMenuItem();
		item.setTitle(title);
		assertTrue(activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item));
	}

	@Test
	public void htmlGalleryShowsThePicturesAndOpensAPhoto() throws Exception {
		Photos photos = start(dashboard(), "idio2014://gallery");
		String html = html(photos);
		JSONArray pictures = serverPictures();
		// More than twelve pictures, so the check below covers a list longer than twelve held on a
		// single page.
		assertTrue(pictures.length() > 12);
		assertFalse(html.contains("{BACK}"));
		// more than twelve: the first page holds them all (up to 30)
		for (int i = 0; i < pictures.length(); i++) {
			assertTrue(html.contains(pictures.getJSONObject(i).getString("thumbnail")));
		}

		WebView web = (WebView) photos.findViewById(R.id.webview);
		// Tapping a full-image link must start Photo carrying that picture's caption in the
		// caption extra.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://m.eventapp.example/files/pictures/p02.jpg");
		Intent intent = shadowOf(photos).getNextStartedActivity();
		assertEquals(Photo.class.getName(), intent.getComponent().getClassName());
		assertEquals("Keynote stage", intent.getStringExtra("caption"));
		Photo photo = Robolectric.buildActivity(Photo.class, intent).setup().get();
		assertEquals("Keynote stage", ((TextView) photo.findViewById(R.id.photoCaption)).getText().toString());
		// The image loads in the background; the loading panel going GONE marks the end, after
		// which the ImageView must hold a drawable.
		waitFor(() -> photo.findViewById(R.id.loadingPanel).getVisibility() == View.GONE);
		assertNotNull(((ImageView) photo.findViewById(R.id.image)).getDrawable());
	}

	@Test
	public void htmlGalleryNextPageShowsTheRestAndTheirCaptions() throws Exception {
		show("locked-show");
		byte[] image = Files.readAllBytes(new File("stubs/data/files/pictures/p01.jpg").toPath());
		// Tops the show up to 42 pictures, numbering from the current count plus one so reruns add
		// none; e.g. with 10 present, "Café 11" through "Café 42" are posted.
		for (int n = serverPictures("locked-show").length() + 1; n <= 42; n++) upload("locked-show", "Café " + n, image);
		JSONArray pictures = serverPictures("locked-show");
		// Built with no intent, so it reads the show from the preference written above.
		Photos photos = Robolectric.buildActivity(Photos.class).setup().get();
		String first = html(photos);
		WebView web = (WebView) photos.findViewById(R.id.webview);
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "nextpage://");
		String next = html(photos);
		// the first page holds thirty, the next one the other twelve
		for (int i = 0; i < pictures.length(); i++) {
			String thumb = pictures.getJSONObject(i).getString("thumbnail");
			// With 42 pictures, indices 0 to 29 must appear only on the first page and 30 to 41
			// only on the next; the thumbnail URL is the failure message, so a failure names the
			// picture.
			assertEquals(thumb, i < 30, first.contains(thumb));
			assertEquals(thumb, i >= 30, next.contains(thumb));
		}
		// Index 41 is the last picture, on the second page; its caption must still reach Photo
		// intact after paging and URL encoding.
		JSONObject last = pictures.getJSONObject(41);
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, last.getString("full_image"));
		assertEquals(last.getString("caption"), shadowOf(photos).getNextStartedActivity().getStringExtra("caption"));
	}

	@Test
	public void gridGalleryShowsThePicturesAndOpensTheDetail() throws Exception {
		PhotoGalleryActivity gallery = start(dashboard(), "idio2014://photos");
		JSONArray pictures = serverPictures();
		// Item i of the grid must carry the server's thumbnail i, so order is checked as well as
		// content.
		ListAdapter adapter = grid(gallery, pictures.length());
		for (int i = 0; i < pictures.length(); i++) {
			assertEquals(pictures.getJSONObject(i).getString("thumbnail"), ((GalleryPhoto) adapter.getItem(i)).thumbnail);
		}
		GridView grid = ((PullToRefreshGridView) gallery.findViewById(R.id.pull_to_refresh_gridview)).getRefreshableView();
		// Waits for the first cell's own loading panel to go GONE, so its image has been set.
		waitFor(() -> grid.getChildCount() > 0 && grid.getChildAt(0).findViewById(R.id.loadingPanel).getVisibility() == View.GONE);
		assertNotNull(((ImageView) grid.getChildAt(0).findViewById(R.id.gallery_grid_image)).getDrawable());

		// pull down from the top: the grid is drawn again and the refresh ends
		PullToRefreshGridView ptr = (PullToRefreshGridView) gallery.findViewById(R.id.pull_to_refresh_gridview);
		// Synthesizes a drag at x=100 with one timestamp: down at y=50, moves to 90, 100 and 900,
		// release at 900, a long pull down from the top of the grid.
		long t = SystemClock.uptimeMillis();
		for (int[] e : new int[][] {{MotionEvent.ACTION_DOWN, 50}, {MotionEvent.ACTION_MOVE, 90}, {MotionEvent.ACTION_MOVE, 100}, {MotionEvent.ACTION_MOVE, 900}, {MotionEvent.ACTION_UP, 900}}) {
			ptr.dispatchTouchEvent(MotionEvent.obtain(t, t, e[0], 100, e[1], 0));
		}
		// A finished refresh is recognized by the refreshing state ending and the grid holding a
		// different adapter object; before is a final copy for the lambda.
		ListAdapter before = adapter;
		adapter = waitFor(() -> !ptr.isRefreshing() && ptr.getRefreshableView().getAdapter() != before ? ptr.getRefreshableView().getAdapter() : null);
		assertEquals(pictures.length(), adapter.getCount());

		// p07's caption is the text "null": hidden; its neighbours show theirs
		PhotoDetailFragment detail = openDetail(gallery, adapter, "p07");
		ViewPager pager = (ViewPager) detail.getView().findViewById(R.id.pager);
		// Three children: the ViewPager keeps the current page plus one neighbour on each side, so
		// p07 and the photos either side of it are built.
		waitFor(() -> pager.getChildCount() == 3);
		List<String> captions = new ArrayList<String>();
		for (int i = 0; i < 3; i++) {
			TextView caption = (TextView) pager.getChildAt(i).findViewById(R.id.photoCaption);
			// Only visible captions are collected, so p07's hidden one drops out; sorting removes
			// any dependence on child order.
			if (caption.getVisibility() == View.VISIBLE) captions.add(caption.getText().toString());
		}
		captions.sort(null);
		assertEquals(List.of("Booth 101", "Panel talk"), captions);

		// Back must close the detail fragment, not the activity, and the grid must still hold
		// every picture afterwards.
		gallery.onBackPressed();
		waitFor(() -> gallery.getSupportFragmentManager().findFragmentByTag(PhotoDetailFragment.TAG) == null);
		grid(gallery, pictures.length());
	}

	@Test
	public void detailSavesSharesAndFlagsAPhoto() throws Exception {
		ScreenRenderer dashboard = dashboard();
		PhotoGalleryActivity gallery = start(dashboard, "idio2014://photos");
		int count = serverPictures().length();
		PhotoDetailFragment detail = openDetail(gallery, grid(gallery, count), "p03");
		File external = Environment.getExternalStorageDirectory();

		// save: long press on the photo, "Save photo."
		detail.onLongClick(null);
		shadowOf(waitForDialog()).clickOnItem(0);
		// The saved file is named after the photo id under followme on external storage; a nonzero
		// length shows the write has finished.
		File saved = new File(external, "followme/p03.jpg");
		waitFor(() -> saved.length() > 0);

		menu(gallery, "Share");
		Intent chooser = waitForStart(gallery);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Exhibit hall", send.getStringExtra(Intent.EXTRA_TEXT));
		// Sharing writes the image to temp/photo.png and attaches it as a file URI, with the
		// caption as the text.
		assertEquals(Uri.fromFile(new File(external, "temp/photo.png")), send.getParcelableExtra(Intent.EXTRA_STREAM));
		assertTrue(new File(external, "temp/photo.png").length() > 0);

		// flag the photo: the server leaves it out, and so do the grid and the HTML gallery
		menu(gallery, "Flag");
		shadowOf(waitForDialog()).clickOnItem(0);
		// a swipe to the next photo before the report is sent
		List<Runnable> sends = new ArrayList<Runnable>();
		// While the executor is overridden, every AsyncTask submitted is held in sends instead of
		// running, so the flag request is still pending when the pager moves on; the checks below
		// then show that p03, the photo shown when the flag was confirmed, is the one removed.
		ShadowPausedAsyncTask.overrideExecutor(sends::add);
		click(waitForDialog(), AlertDialog.BUTTON_POSITIVE);
		ViewPager pager = (ViewPager) detail.getView().findViewById(R.id.pager);
		pager.setCurrentItem(pager.getCurrentItem() + 1);
		// The real executor is restored before the held tasks run, so anything they schedule runs
		// normally.
		ShadowPausedAsyncTask.overrideExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		sends.forEach(AsyncTask.THREAD_POOL_EXECUTOR::execute);
		// After the flag the grid reloads with one fewer item and the detail fragment is gone.
		ListAdapter adapter = grid(gallery, count - 1);
		assertNull(gallery.getSupportFragmentManager().findFragmentByTag(PhotoDetailFragment.TAG));
		for (int i = 0; i < adapter.getCount(); i++) assertFalse("p03".equals(((GalleryPhoto) adapter.getItem(i)).id));
		assertFalse(serverPictures().toString().contains("p03"));
		// The dashboard from the start of the test opens the HTML gallery too, which must also
		// leave p03 out.
		assertFalse(html(start(dashboard, "idio2014://gallery")).contains("p03"));
	}

	@Test
	public void uploadedPictureShowsUpInTheGallery() throws Exception {
		PhotoGalleryActivity gallery = start(dashboard(), "idio2014://photos");
		int count = serverPictures().length();
		grid(gallery, count);

		// The Camera item asks for any image through ACTION_GET_CONTENT and waits for a result.
		menu(gallery, "Camera");
		ShadowActivity.IntentForResult pick = shadowOf(gallery).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
		assertEquals("image/*", pick.intent.getType());
		Uri picked = Uri.parse("content://com.example.gallery/images/42");
		byte[] image = Files.readAllBytes(new File("stubs/data/files/pictures/p01.jpg").toPath());
		// The picker's reply is faked with a content URI, which the gallery must hand on to
		// UploadPicture as EXTRA_STREAM.
		shadowOf(gallery).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));

		ShadowActivity.IntentForResult upload = shadowOf(gallery).getNextStartedActivityForResult();
		assertEquals(UploadPicture.class.getName(), upload.intent.getComponent().getClassName());
		assertEquals(picked, upload.intent.getParcelableExtra(Intent.EXTRA_STREAM));
		ActivityController<UploadPicture> controller = Robolectric.buildActivity(UploadPicture.class, upload.intent);
		// The bytes for the picked URI are registered before setup, so they are in place whenever
		// the upload screen opens that URI.
		shadowOf(controller.get().getContentResolver()).registerInputStreamSupplier(picked, () -> new ByteArrayInputStream(image));
		UploadPicture screen = controller.setup().get();
		((EditText) screen.findViewById(R.id.uploadCaption)).setText("Our booth");
		screen.findViewById(R.id.uploadButton).performClick();
		waitFor(() -> screen.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());

		// Delivering the upload's result makes the gallery reload; the new picture must come
		// first, and its full image must be exactly the uploaded bytes.
		shadowOf(gallery).receiveResult(upload.intent, Activity.RESULT_OK, null);
		GalleryPhoto first = (GalleryPhoto) grid(gallery, count + 1).getItem(0);
		assertEquals("Our booth", first.caption);
		try (InputStream in = new URL(first.fullImage).openStream()) {
			assertArrayEquals(image, in.readAllBytes());
		}
	}

	@Test
	public void emptyGalleryShowsTheNoPhotosImage() {
		show("test-empty");
		Photos photos = Robolectric.buildActivity(Photos.class).setup().get();
		// With no pictures, Photos shows its image view in place of the WebView, and the grid
		// gallery shows emptyGallery in place of the grid.
		waitFor(() -> photos.findViewById(R.id.image).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, photos.findViewById(R.id.webview).getVisibility());

		PhotoGalleryActivity gallery = Robolectric.buildActivity(PhotoGalleryActivity.class).setup().get();
		waitFor(() -> gallery.findViewById(R.id.emptyGallery).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, gallery.findViewById(R.id.pull_to_refresh_gridview).getVisibility());
	}

	@Test
	public void galleryTheServerCannotSendShowsAnError() {
		show("test-show3"); // a show the stand-in does not hold: its picture request fails
		Photos photos = Robolectric.buildActivity(Photos.class).setup().get();
		waitFor(() -> showsText(photos.getWindow().getDecorView(), "Error"));
	}

	@Test
	public void noConnectionShowsTheDialogAndClosesTheGallery() {
		show("test-show2");
		Context ctx = RuntimeEnvironment.getApplication();
		// Clearing the active network makes the device appear offline to both screens.
		shadowOf((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		for (Class<? extends Activity> screen : List.of(Photos.class, PhotoGalleryActivity.class)) {
			// Clears recorded dialogs, so waitForDialog returns this screen's dialog and not the
			// previous one's.
			ShadowAlertDialog.reset();
			Activity activity = Robolectric.buildActivity(screen).setup().get();
			AlertDialog dialog = waitForDialog();
			assertEquals("Unable to connect to the internet", shadowOf(dialog).getTitle().toString());
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			waitFor(() -> activity.isFinishing());
		}
	}
}
