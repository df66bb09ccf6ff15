/*
 * Runs the app's start-up screen: it shows a launch or sponsor image, checks connectivity, and may
 * ask for a show abbreviation or group slug. It then checks free storage, asks for a login when
 * the app is locked, runs a sync, and finally opens the dashboard or main screen. Control passes
 * from onStart through the connectivity callback to showAbbreviationDialog or verifyStorageSpace,
 * then initializeApp, then handleUnlock/checkUnlock or handleSync, and SyncEngine calls back into
 * syncDone. syncDone and the delay timer's task share syncFinished, launchNewActivity and
 * artificialDelayTimer under the activity's lock, so whichever of them finishes second is the one
 * that calls launchMainActivity. The static ctx and scaledImage fields hold the most recently
 * created instance and its launch bitmap.
 */
package com.talnora.android.followme;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.talnora.android.followme.idio2014.R;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class LaunchScreen extends TimedDualPaneActivity implements SyncEngine.Delegate, SyncEngine.ProgressDelegate {
	/**
	 * Set to the newest instance in onCreate and read by dialogs, callbacks and getContext, so it
	 * always refers to the last LaunchScreen created.
	 */
	static Context ctx;
	/**
	 * Refreshed from SyncEngine.isExhibitorDevice in handleSync just before each sync starts.
	 */
	public static boolean isExhDevice = false;
	/**
	 * True once syncDone has run with no update prompt pending; it is cleared when an update
	 * dialog takes over or when a launch has been claimed, so the delay timer checks it before
	 * launching.
	 */
	private boolean launchNewActivity;
    /**
     * Non-null while the minimum display delay is still pending; the timer task sets it to null
     * when it fires, and syncDone launches by itself only when it is already null.
     */
    private Timer artificialDelayTimer;
    private Timer sponsorLaunchTimer;
    /**
     * Reset to false at the start of handleSync and set by syncDone; the delay timer either
     * launches (true) or reveals the progress bar (false).
     */
    private boolean syncFinished;
    private Handler handler;
    /**
     * Holds the launch bitmap set in onResume; onStop drops the reference.
     */
    static Bitmap scaledImage;
    /**
     * The login dialog currently showing; it is cancelled before a new one is built and after a
     * successful unlock.
     */
    private AlertDialog unlockDialog;

	public static Context getContext() {
		return ctx;
	}

	/**
	 * SyncEngine delegate callback. It runs under the same lock as the delay timer task, so
	 * exactly one of them reaches launchMainActivity for a finished sync.
	 */
	public synchronized void syncDone() {
		// When a group slug is set, records that the current abbreviation has been seen, using the
		// abbreviation string itself as the key in SlugPrefs.
		if (SyncEngine.slug(this) != null && SyncEngine.slug(this).length() > 0) {
			Editor e = ctx.getSharedPreferences("SlugPrefs", Context.MODE_PRIVATE).edit();
			e.putBoolean(ctx.getSharedPreferences("Prefs", Context.MODE_PRIVATE).getString("fm_abbreviation", ""), true);
			e.commit();
		}
		
		// Assumes a launch is allowed; the update branch below clears this again when a dialog
		// must decide instead.
		this.launchNewActivity = true;
		MapRouter.reloadRoutes();
		// The update prompt is skipped whenever SyncEngine.isAmazonInstall reports true.
		if (SyncEngine.isUpdateAvailable() && SyncEngine.isAmazonInstall(this) == false) {
			// The required-update dialog has only a Download button and cannot be cancelled, so
			// the user never gets past it to the main screen.
			if (SyncEngine.isUpdateRequired()) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(SyncEngine.localizeString(this, "updateRequiredTitle", "An update is required"));
				builder.setMessage(SyncEngine.localizeString(this, "updateRequiredMessage", "An update to this application is required and available in the Market. Click Download to view the update inside of the Market"));
				builder.setPositiveButton(SyncEngine.localizeString(this, "Download" ), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// Download opens the store search for this package when market access is
						// available, otherwise the server's download page for the current
						// abbreviation.
						if (SyncEngine.checkIfMarketAccess(ctx)) {
							Intent i = new Intent(Intent.ACTION_VIEW,Uri.parse("http://market.android.com/search?q=pname:"+getPackageName()));
							startActivity(i);
						} else {
							 Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://" + SyncEngine.getServerUrl(LaunchScreen.this) + "/"+SyncEngine.abbreviation(LaunchScreen.this)+"/android"));
							 startActivity(i);
						}
					}
				});				

				builder.setCancelable(false);
				AlertDialog dlg = builder.create();
				dlg.show();
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(SyncEngine.localizeString(this, "updatedAvailableTitle", "An update is available"));
				builder.setMessage(SyncEngine.localizeString(this, "updateAvailableMessage", "An update to this application is available in the Market. Click Download to view the update inside of the Market"));
				builder.setPositiveButton(SyncEngine.localizeString(this, "Download" ), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						if (SyncEngine.checkIfMarketAccess(ctx)) {
							Intent i = new Intent(Intent.ACTION_VIEW,Uri.parse("http://market.android.com/search?q=pname:"+getPackageName()));
							startActivity(i);
						} else {
							 Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://" + SyncEngine.getServerUrl(LaunchScreen.this) + "/"+SyncEngine.abbreviation(LaunchScreen.this)+"/android"));
							 startActivity(i);
						}
					}
				});
				// Not Now must launch directly, because launchNewActivity is cleared below and
				// neither the timer nor syncDone will launch.
				builder.setNegativeButton(SyncEngine.localizeString(this, "Not Now" ), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						launchMainActivity();
						dialog.cancel();
					}
				});
				
				builder.setCancelable(false);
				AlertDialog dlg = builder.create();
				dlg.show();
			}
			
			// Leaves the launch to the dialog buttons; with it false, both the check at the end of
			// this method and the delay timer skip launching.
			this.launchNewActivity = false;
		}
		// Set only once the update prompt is decided, so the delay timer cannot launch behind it.
		this.syncFinished = true;
		
		// A valid database plus a show record means usable data exists; otherwise the first-launch
		// error dialog below is shown.
		if (FMDatabase.isValidDatabase(this) && SyncEngine.getShowRecord(this) != null) {
			// Cached track and session type values are dropped because the sync may have replaced
			// the rows they came from.
			FMDatabaseConveniences.resetTrackCache();
			FMDatabaseConveniences.resetCachedSessionType();
			
			SQLiteDatabase db = FMDatabase.getDatabase(this);
			
			if (SyncEngine.downloadedUpdates()) {
				// The current time in milliseconds is divided by 1000 to compare with the date
				// column in seconds; for example 5,500 ms becomes 5. Only the newest alert already
				// past that time is stored as LatestAlertId.
				Cursor c = db.rawQuery("SELECT serverId FROM conferenceAlerts WHERE date < ? ORDER BY date DESC LIMIT 1", new String [] {Long.toString((new Date()).getTime() / 1000)} );
				if (c.moveToFirst()) {
					SharedPreferences prefs = ShellUtils.getSharedPreferences(this, "Prefs", Context.MODE_PRIVATE);
					Editor pedit = prefs.edit();
					pedit.putString("LatestAlertId", c.getString(0));
					pedit.commit();
				}
				c.close();
			}
			
			// Prefetches every non-null place background image into the image cache so later
			// screens find it locally.
			Cursor c = db.rawQuery("SELECT backgroundImage FROM places", null);
			while (c.moveToNext()) {
				if (!c.isNull(0)) {
					ImageCaching.cacheURL(this, c.getString(0), null);
				}
			}
			c.close();
			JSONObject show = SyncEngine.getShowRecord(this);
		
			// Caching the sponsor images now lets hasLegacySponsorLaunch and the sponsor timer
			// find them on the next launch.
			if (show.has("sponsor_launch_url")) {
				ImageCaching.cacheURL(this, show.optString("sponsor_launch_url"), null);
			}
		
			if (show.has("sponsor_logo_url")) {
				ImageCaching.cacheURL(this, show.optString("sponsor_logo_url"), null);
			}
			
			AdEngine.reload(this);
			
			// Launches only when no update dialog is pending and the delay timer has already
			// fired; if the timer is still pending, it sees syncFinished set and launches when it
			// fires.
			if (launchNewActivity && artificialDelayTimer == null) {
				this.launchNewActivity = false;
				launchMainActivity();
			}
			else {
				System.out.println("Sync finished, but timer appears to be alive");
			}
		} else {
			// Reached when the sync left no usable data: OK closes the activity, and Email opens a
			// mail draft containing the sync log, then closes it.
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(SyncEngine.localizeString(this, "internetRequiredTitle", "Internet is required to initialize this app"));
			builder.setMessage(SyncEngine.localizeString(this, "internetRequiredMesssage", "An error has occurred downloading data for this app. This app requires internet connectivity on the first launch to download the data for the show. Please check your connectivity and try launching the application again. If you continue to get this error, please click \"Email\" to send us an email with information that may help us diagnose the error."));

			builder.setPositiveButton(SyncEngine.localizeString(this, "OK"), new DialogInterface.OnClickListener() {
    			public void onClick(final DialogInterface dialog, final int which) {
    				finish();
    			}
			});
			
			builder.setNegativeButton(SyncEngine.localizeString(this, "Email"), new DialogInterface.OnClickListener() {
			    @SuppressWarnings("deprecation")
				public void onClick(final DialogInterface dialog, final int which) {
	                Intent i = new Intent(Intent.ACTION_VIEW);
	                // The subject is the localized prefix plus the app name; the body is a
	                // localized request, blank lines and the sync log, each URI-encoded so the
	                // mailto link stays one valid URI.
	                i.setData(Uri.parse("mailto:support%2Bandroid@eventsync.example?subject="+Uri.encode(SyncEngine.localizeString(LaunchScreen.this, "Error Downloading Updates on Android for ")+getString(R.string.app_name))+"&body="+Uri.encode(SyncEngine.localizeString(LaunchScreen.this, "If you have any information that may help us, please add a message before the error log")+":\n\n\n\n"+SyncEngine.localizeString(LaunchScreen.this, "Error Log")+":\n"+SyncEngine.getSyncLog())));
	                startActivity(i);
	                finish();
			    }
			});

			builder.setCancelable(false);
			AlertDialog dialog = builder.create();
			dialog.show();
			// Marks the sync done and blocks launching, so a delay timer that is still pending
			// only logs instead of opening the main screen behind the error dialog.
			syncFinished = true;
			this.launchNewActivity = false;
		}
	}

	/**
	 * Installs the boot alarm if needed, starts the downloads and connectivity services, and
	 * starts location updates when any place uses GPS or the server provides the location. It then
	 * either hands a launch_uri extra to FMUriLauncher or opens the dashboard ScreenRenderer (when
	 * the "screens" feature is enabled, default true) or Main, and always finishes this activity.
	 */
	private void launchMainActivity() {
		if (!AlertBootReceiver.installed)
			AlertBootReceiver.installAlarm(this);
		
		DownloadsManager.startServiceIfNeeded(this);
		ConnectivityCheck.startServiceIfNeeded(this);
		// This may be called from the delay timer's thread, so the location work is posted to the
		// UI thread.
		runOnUiThread(new Runnable() {
			public void run() {
				if ((FMDatabase.isValidDatabase(ctx) && FMDatabase.queryHasResults(
					ctx,
					"SELECT rowid FROM places WHERE locationTechnology = 'gps'",
					null)) || MapsLocationProvider.getInstance(ctx).isLocationServerProvided())
					MapsLocationProvider.getInstance(ctx).startUpdatingLocation(true);
			}
		});
		
		Bundle extras = getIntent().getExtras();

		// A launch_uri extra replaces the normal destination; the URI is opened directly and this
		// screen closes.
		if (extras != null && extras.containsKey("launch_uri")) {
			Uri uri = Uri.parse(extras.getString("launch_uri"));
			FMUriLauncher.launchUri(ctx, uri);
			
			finish();
		} else {
			if (SyncEngine.isFeatureEnabled(this, "screens", true)) {
				Intent sr = new Intent(this, ScreenRenderer.class);
				sr.putExtra("name", "dashboard");
				// CLEAR_TOP removes any existing activities above an earlier instance of the
				// destination, so the back stack does not keep old screens.
				sr.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(sr);
			} else {
				Intent main = new Intent(this, Main.class);
				main.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(main);
			}
	
			finish();
		}
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
	    super.onPrepareDialog(id, dialog);
	    // Re-applies the no-title feature and full-screen flag each time a managed dialog is
	    // prepared.
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must be set before any dialog or callback below uses ctx.
		ctx = this;
		
		logResumes = false;
		// Full-screen is set before the layout is inflated, so the launch image covers the status
		// bar area from the first frame.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN , WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.launch_screen);

		// Hide ActionBar *immediately*
		ActionBar actionBar = getSupportActionBar();
		// The support action bar may be absent depending on the theme, so it is hidden only when
		// present.
		if (actionBar != null) {
			actionBar.setHomeButtonEnabled(false);
			actionBar.setDisplayShowHomeEnabled(false);
			actionBar.hide();
			actionBar.setTitle("");
		}
	}

	@SuppressLint("NewApi")
	@Override
	public void onResume() {
		super.onResume();
		FMApplication.disableStrictMode();
		
		Bundle extras = getIntent().getExtras();
		if (SyncEngine.slug(this).length() != 0 && (SyncEngine.abbreviation(this) == null || SyncEngine.abbreviation(this).length() == 0)) {
			Intent i = new Intent(this, Shell.class);
			
			if (extras != null && extras.containsKey("shellRefresh")) {
				i.putExtra("shellRefresh", extras.getBoolean("shellRefresh"));
			}
			startActivity(i);
			finish();

		}
		else {
			
	        // Read once here and reused for both the sponsor and launch graphics below.
	        JSONObject show = SyncEngine.getShowRecord(this, false, false);			
			
			handler = new Handler();
			// Clears the previous bitmap so the null check below reflects only this resume's load
			// attempts.
			scaledImage = null;
			
			Button cancelButton = (Button)findViewById(R.id.cancel_button);
			cancelButton.setText(SyncEngine.localizeString(this, "Cancel"));
			// On HONEYCOMB and later the cancel text is forced to white.
			if (Utils.apiLevelCheck(Build.VERSION_CODES.HONEYCOMB)) {
				cancelButton.setTextColor(Color.WHITE);
			}
			
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				// Hiding the navigation bar only applies from ICE_CREAM_SANDWICH, where
				// setSystemUiVisibility exists.
				findViewById(android.R.id.content).setSystemUiVisibility(
						   View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
			}
			
			ImageView image = (ImageView)findViewById(R.id.image);
			
			// Requested bitmap size for the bundled launch image, based on the screen size
			final float screenWidth = getResources().getDisplayMetrics().widthPixels;
			final float screenHeight = getResources().getDisplayMetrics().heightPixels;
			final float minDeviceDimen = Math.min(screenWidth, screenHeight);
			float bitmapHeight, bitmapWidth;
			if (minDeviceDimen < 1152) {
				bitmapWidth = 1152;
				bitmapHeight = (screenWidth / screenHeight) * bitmapWidth;
			} else { // Clamp at 2048
				bitmapHeight = 2048;
				bitmapWidth = (screenWidth / screenHeight) * bitmapHeight;
			}
			
			boolean gotSponsor = false;
			// Sponsor images are shown here only on a forced sync; multiple sponsor graphics take
			// priority, and the legacy single sponsor image is checked only when there are none.
			if (extras != null && extras.containsKey("force_sync")) {
				  boolean hasSponsorMultipleLaunchGraphics = SponsorGraphics.hasMultipleSponsorLaunchGraphics(this, true);
				  boolean hasLegacySponsorLaunch = false;
				  if (!hasSponsorMultipleLaunchGraphics) {
					  hasLegacySponsorLaunch = LaunchScreen.hasLegacySponsorLaunch(this, true);
				  }
				  
				  // This local shadows the static field, so a sponsor bitmap is never stored in
				  // LaunchScreen.scaledImage and onStop does not touch it.
				  Bitmap scaledImage = null;	      
				  if (hasLegacySponsorLaunch) {
					// legacy sponsor launch image
					  
					  try {
		            	  scaledImage = SyncEngine.fullScreenImage(this, "sponsor", show.optJSONObject("graphics"), false);
		            	  UserDatabase.logAction(this.getApplicationContext(), "Showing Sponsor Page",  show.optString("sponsor_launch_url"));
		              } catch (Exception e) {
		            	  // OutOfMemoryError is caught as well as exceptions, so a bitmap that
		            	  // cannot be decoded just leaves gotSponsor false and falls through to
		            	  // the launch image.
		            	  FMApplication.handleSilentException(e);
		              } catch (OutOfMemoryError e) {
		            	  FMApplication.handleSilentException(e);
		              }
				  } 
				  else if (hasSponsorMultipleLaunchGraphics) {
					  try {
						  scaledImage = SponsorGraphics.loadNextSponsorBitmap(this);
		              } catch (Exception e) {
		            	  FMApplication.handleSilentException(e);
		              } catch (OutOfMemoryError e) {
		            	  FMApplication.handleSilentException(e);
		              }
				  }
				  
				  if (scaledImage != null) {
					  image.setScaleType(ImageView.ScaleType.CENTER);
					  image.setImageBitmap(scaledImage);
					  gotSponsor = true;
				  }
			  }
			   
			// The show's own launch graphic is shown centred at its native size; only the bundled
			// drawable, decoded to the size worked out above, is fitted with CENTER_INSIDE.
			if (!gotSponsor) {
				Utils.getDimensionsOfBitmapFromResource(getResources(), R.drawable.launch_screen);
				boolean centerAndCrop = true;
				
				try {
					LaunchScreen.scaledImage = SyncEngine.fullScreenImage(this, "launch", show.optJSONObject("graphics"), false);
				} catch (Exception e) {
					FMApplication.handleSilentException(e);
				} catch (OutOfMemoryError e) {
					FMApplication.handleSilentException(e);
				}
				
				// The bundled drawable is used only when the show graphic is missing or failed to
				// load.
				if (LaunchScreen.scaledImage == null) {
					try {
						LaunchScreen.scaledImage = Utils.decodeSampledBitmapFromResource(getResources(), R.drawable.launch_screen,
								(int)bitmapWidth, (int)bitmapHeight);
						centerAndCrop = false;
	
					} catch (Exception e) {
						FMApplication.handleSilentException(e);
					} catch (OutOfMemoryError e) {
						FMApplication.handleSilentException(e);
					}
				}
	
				if (LaunchScreen.scaledImage != null) {
					
					if (centerAndCrop) {
						image.setScaleType(ImageView.ScaleType.CENTER);
					}
					else {
						image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
					}
					
					// Here scaledImage is the static field, because the local copy exists only
					// inside the sponsor branch.
					image.setImageBitmap(scaledImage);
				}
			}
		}
	}
	
	@Override
	public void onStop() {
		// Dropping the static reference lets the bitmap be collected while the screen is stopped;
		// onResume loads a fresh one.
		super.onStop();
		if (scaledImage != null) {
			scaledImage = null;
		}
	}
	
	/**
	 * Starts the sync: it clears syncFinished, decides whether a sponsor image will show, and
	 * unless the no_delay extra is present schedules the minimum-delay timer and the sponsor swap
	 * timer. It then registers this as progress delegate and runs a full sync when the force_sync
	 * extra or the GCM forceSync preference is set, otherwise an autosync.
	 */
	public void handleSync() {
		Bundle extras = getIntent().getExtras();

		syncFinished = false;
		
		boolean hasSponsorMultipleLaunchGraphics = SponsorGraphics.hasMultipleSponsorLaunchGraphics(this, true);
		boolean hasLegacySponsorLaunch = false;
		boolean shouldShowMultiGraphic = false;
		if (!hasSponsorMultipleLaunchGraphics) {
			hasLegacySponsorLaunch = LaunchScreen.hasLegacySponsorLaunch(this, true);
		}
		else {
			// Only asked when several sponsor graphics exist; the legacy check is used otherwise.
			shouldShowMultiGraphic = SponsorGraphics.shouldShowGraphic(ctx);
		}
		
		boolean hideProgress = false;
		final Handler handler = new Handler();
		if (extras == null || !extras.containsKey("no_delay")) {
			// Delay with no sponsor: sponsor_resume_duration seconds, default 1.5, giving 1500 ms.
			// With a sponsor: twice sponsor_launch_duration, default 2 * 1.5 s = 3000 ms, so the
			// sponsor image gets its own time before launch.
			artificialDelayTimer = new Timer();
			// While the delay runs, the progress view stays hidden; the timer reveals it only if
			// the sync is still going when it fires.
			hideProgress = true;
			artificialDelayTimer.schedule(new TimerTask() { 
				// Runs on the Timer thread, not the UI thread. The view change goes through the
				// handler, and launchMainActivity posts its location work with runOnUiThread.
				// It holds the screen's lock, as syncDone does, so only one of them launches.
				public void run() {
					synchronized (LaunchScreen.this) {
						// Clearing this tells syncDone the delay is over, so a sync that finishes
						// later launches from syncDone instead of waiting on the timer.
						artificialDelayTimer = null;
						if (syncFinished) {
							if (launchNewActivity) {
								launchMainActivity();
								System.out.println("Launching main activity from timer");
							}
							else {
								System.out.println("Sync finished, but launchNewActivity is false");
							}
						}
						else {
							System.out.println("Displaying progress bar...");
							handler.post(new Runnable() {
								public void run() {
									findViewById(R.id.progress_view).setVisibility(View.VISIBLE);
								}
							});
						}
					}
				}
			}, (!hasLegacySponsorLaunch && !shouldShowMultiGraphic) ? (long)(SyncEngine.positiveFloatNamed(this, "sponsor_resume_duration", 1.5f) * 1000) : (long)(SyncEngine.positiveFloatNamed(this, "sponsor_launch_duration", 1.5f) * 2 * 1000));
			
			if (hasLegacySponsorLaunch || shouldShowMultiGraphic) {
				// With the defaults, this fires after 1500 ms and replaces the launch image with a
				// sponsor image, which then shows for the remaining 1500 ms of the 3000 ms delay.
				sponsorLaunchTimer = new Timer();
				sponsorLaunchTimer.schedule(new TimerTask() {
					public void run() {
						 handler.post(new Runnable() {
							public void run() {
								JSONObject show = SyncEngine.getShowRecord(LaunchScreen.this, false, false);
								// A sponsor_launch_url is required even on the multiple-graphics
								// path; without it the launch image stays.
								if (show != null && show.has("sponsor_launch_url")) {
					            	  ImageView image = (ImageView)findViewById(R.id.image);
					            	  Bitmap scaledImage = null;
					            	  try {
										if (!hasSponsorMultipleLaunchGraphics) {
											scaledImage = SyncEngine.fullScreenImage(LaunchScreen.this, "sponsor", show.optJSONObject("graphics"), false);
										} else {
											scaledImage = SponsorGraphics.loadNextSponsorBitmap(LaunchScreen.this);
										}
					            	  } catch (Exception e) {
					            		  FMApplication.handleSilentException(e);
					            	  } catch (OutOfMemoryError e) {
					            		  FMApplication.handleSilentException(e);
					            	  }
					            	  
					            	  if (scaledImage != null) {
					            		  image.setScaleType(ImageView.ScaleType.CENTER);
					            		  image.setImageBitmap(scaledImage);
					            		  // The sponsor view is logged only when a bitmap actually
					            		  // loaded and was shown.
					            		  UserDatabase.logAction(LaunchScreen.this.getApplicationContext(), "Showing Sponsor Page",  show.optString("sponsor_launch_url"));
					            	  }
								}
							}
						});
					}
				}, (long)(SyncEngine.positiveFloatNamed(this, "sponsor_resume_duration", 1.5f) * 1000));
			}
		}
		
		// A forceSync flag stored in the GCM preferences forces a full sync just as the force_sync
		// extra does.
		final SharedPreferences gcmPrefs = ShellUtils.getSharedPreferences(this, "GCM", Context.MODE_PRIVATE);
		// Registered before the sync starts so updateStatus and the progress setters receive
		// updates from the first step.
		SyncEngine.setProgressDelegate(this, this);
		
		isExhDevice = SyncEngine.isExhibitorDevice(this);
		
		if ((extras != null && extras.containsKey("force_sync")) || gcmPrefs.getBoolean("forceSync", false)) {
			SyncEngine.sync(this, this, false);
		}
		else {
			SyncEngine.autosync(this, this, false);
		}
		
		LinearLayout progressView = (LinearLayout)findViewById(R.id.progress_view);
		// Hidden when the delay timer will decide later; shown at once when no_delay skips the
		// timer.
		if (hideProgress) {
			progressView.setVisibility(View.INVISIBLE);
		} else {
			progressView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Builds the non-cancellable login dialog, cancelling any previous one first so only one is
	 * ever showing. The Done button and the keyboard's done or enter action both read the two
	 * fields and call checkUnlock; Cancel closes the activity.
	 */
	private void handleUnlock() {
		if (unlockDialog != null) {
			unlockDialog.cancel();
			unlockDialog = null;
		}
		
		LayoutInflater factory = LayoutInflater.from(this);
		final View textEntryView = factory.inflate(R.layout.unlock_dialog, null);
		
		TextView username = ((TextView)textEntryView.findViewById(R.id.username));
		username.setHint(SyncEngine.localizeString(this, "Username"));
		TextView passcodeField = ((TextView)textEntryView.findViewById(R.id.unlock_code));
		passcodeField.setHint(SyncEngine.localizeString(this, "Password"));
		
		TextView.OnEditorActionListener submitListener = new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent ke) {
                // IME_NULL is the value passed for the enter key, so a hardware enter submits as
                // well as the soft keyboard's done action.
                if (actionId == EditorInfo.IME_NULL || actionId == EditorInfo.IME_ACTION_DONE) {
		            TextView codeView = (TextView)textEntryView.findViewById(R.id.unlock_code);
		            String code = codeView.getText().toString();
		            TextView usernameView = (TextView)textEntryView.findViewById(R.id.username);
		            String username = usernameView.getText().toString();

		            checkUnlock(code, username);
                }
                
                // Returning false lets the field's default editor-action handling run after the
                // check.
                return false;
            }
	    };

        ((TextView)textEntryView.findViewById(R.id.username)).setOnEditorActionListener(submitListener);
        ((TextView)textEntryView.findViewById(R.id.unlock_code)).setOnEditorActionListener(submitListener);

		unlockDialog = new AlertDialog.Builder(this)
			.setTitle(SyncEngine.localizeString(this, "Login"))
			.setView(textEntryView)
			.setPositiveButton(SyncEngine.localizeString(this, "Done"), new DialogInterface.OnClickListener() {
				public void onClick(final DialogInterface dialog, final int which) {
		            TextView codeView = (TextView)textEntryView.findViewById(R.id.unlock_code);
		            String code = codeView.getText().toString();

		            TextView usernameView = (TextView)textEntryView.findViewById(R.id.username);
		            String username = usernameView.getText().toString();

		            checkUnlock(code, username);
				}
			})
			.setNegativeButton(SyncEngine.localizeString(this, "Cancel"), new DialogInterface.OnClickListener() {
				public void onClick(final DialogInterface dialog, final int which) {
					finish();
				}
			})
			.setCancelable(false)
			.create();
			unlockDialog.show();
	}

	/**
	 * Sends the code and username as a GET to the server's unlock path for the current
	 * abbreviation and parses the body as JSON. A "result" of "OK" starts the sync, stores the
	 * unlocked flag and closes the dialog; any other result or any exception shows a fresh login
	 * dialog.
	 */
	public void checkUnlock(String code, String username) {
		// Strict mode is disabled first because the request runs on the calling thread, which from
		// the dialog handlers is the UI thread.
		FMApplication.disableStrictMode();
		DefaultHttpClient httpClient = new DefaultHttpClient();
		
		try {
			// Both code and username are URI-encoded, so spaces or slashes in them stay inside
			// their own path segment or query value.
			HttpGet method = new HttpGet(new URI("https://" + SyncEngine.getServerUrl(ctx) +"/" + SyncEngine.abbreviation(this) + "/unlock/" + Uri.encode(code) + "?username="+Uri.encode(username)));
			HttpResponse response = httpClient.execute(method);
			InputStream in = response.getEntity().getContent();

			StringBuilder sb = new StringBuilder();
			byte [] buffer = new byte[1024];
			int len = 0;
			// Each byte read becomes one char, and the loop ends when read returns 0 or -1.
			while ( (len = in.read(buffer)) > 0) {
				for (int i=0; i < len; i++) {
					sb.append((char)buffer[i]);
				}
			}
			in.close();
			httpClient.getConnectionManager().shutdown();
			String value = sb.toString();
			JSONObject jsonValue = new JSONObject(value);
			
			if (jsonValue.optString("result").equals("OK")) {
				handleSync();
				
				SharedPreferences prefs;
				// Where the unlocked flag is stored follows the same rule initializeApp uses to
				// read it: the shared Prefs when a slug exists, else this activity's own
				// preferences.
				if (SyncEngine.slug(this).length() > 0) { 
					prefs = ShellUtils.getSharedPreferences(this, "Prefs", Context.MODE_PRIVATE);
				} else {
					prefs = getPreferences(Context.MODE_PRIVATE);
				}
				Editor editPrefs = prefs.edit();
				editPrefs.putBoolean("unlocked", true);
				editPrefs.commit();
				
				if (unlockDialog != null) {
					unlockDialog.cancel();
					unlockDialog = null;
				}
				
			} else {
				handleUnlock();
			}
		} catch (Exception e) {
			handleUnlock();
		}
	}
	
	/**
	 * The app counts as locked when the locked string resource is "true" or the Prefs locked flag
	 * is set. A locked app asks for a login until the unlocked key exists; only the key's presence
	 * is checked, not its value.
	 */
	private void initializeApp() {
		if (!getResources().getString(R.string.locked).equals("true") && !ShellUtils.getSharedPreferences(this, "Prefs", Context.MODE_PRIVATE).getBoolean("locked", false)) {
			handleSync();
		}
		else {
			SharedPreferences prefs;
			if (SyncEngine.slug(this).length() > 0) { 
				prefs = ShellUtils.getSharedPreferences(this, "Prefs", Context.MODE_PRIVATE);
			} else {
				prefs = getPreferences(Context.MODE_PRIVATE);
			}
			if (!prefs.contains("unlocked")) {
				handleUnlock();
			}
			else {
				handleSync();
			}
		}
	}
	
	/**
	 * Skips all of this in the same slug-without-abbreviation case where onResume hands off to
	 * Shell.
	 */
	public void onStart() {
		super.onStart();
		
		if (!(SyncEngine.slug(this).length() != 0 && (SyncEngine.abbreviation(this) == null || SyncEngine.abbreviation(this).length() == 0))) {
			// An empty Bundle stands in for missing extras, so the containsKey checks in the
			// callback need no null test.
			final Bundle extras = getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle();
			
			// make sure the user has access to the internet before proceeding beyond this point
			ConnectivityCheck.isConnected(this, new ConnectivityCheck.ConnectivityDeterminedListener2() {
				public void onConnectionDetermined(boolean isConnected, boolean captiveLogin) {
					// Work goes on when there is a connection without a captive login page, or
					// when usable data exists and no forced sync was asked for.
					if ((isConnected && !captiveLogin) || 
					    (FMDatabase.isValidDatabase(LaunchScreen.this) && SyncEngine.getShowRecord(LaunchScreen.this) != null && !extras.containsKey("force_sync"))) {
					    // Connection is available, or existing data can be used
						if (SyncEngine.abbreviation(LaunchScreen.this) == null) {
							// A null abbreviation means none was ever chosen, so the picker dialog
							// runs before any storage check or sync.
							showAbbreviationDialog();
						}
						else {
							verifyStorageSpace();
						}
					}
					else {
						// True when existing data is present; it selects the update wording and
						// lets OK open the dashboard with that data instead of only closing.
						final boolean isUpdateDownload;
					    // Connection not available
						if (FMDatabase.isValidDatabase(LaunchScreen.this) && SyncEngine.getShowRecord(LaunchScreen.this) != null) {
							isUpdateDownload = true;
						} else {
							isUpdateDownload = false;
						}
						
						AlertDialog.Builder builder = new AlertDialog.Builder(LaunchScreen.this);
						if (isUpdateDownload) {
							builder.setTitle(SyncEngine.localizeString(LaunchScreen.this, "internetRequiredUpdateTitle", "Internet is required to update this app"));
							builder.setMessage(SyncEngine.localizeString(LaunchScreen.this, "internetRequiredUpdateMessage", "An error has occurred downloading data for this app. This app requires internet connectivity to download new data for the show. Please check your connectivity and try launching the application again. If you continue to get this error, please click \"Email\" to send us an email with information that may help us diagnose the error."));
						}
						else {
							builder.setTitle(SyncEngine.localizeString(LaunchScreen.this, "internetRequiredTitle", "Internet is required to initialize this app"));
							builder.setMessage(SyncEngine.localizeString(LaunchScreen.this, "internetRequiredMesssage", "An error has occurred downloading data for this app. This app requires internet connectivity on the first launch to download the data for the show. Please check your connectivity and try launching the application again. If you continue to get this error, please click \"Email\" to send us an email with information that may help us diagnose the error."));
						}

						builder.setPositiveButton(SyncEngine.localizeString(LaunchScreen.this, "OK"), new DialogInterface.OnClickListener() {
			    			public void onClick(final DialogInterface dialog, final int which) {
			    				if (isUpdateDownload) {
			    					Intent i = new Intent(LaunchScreen.this, ScreenRenderer.class);
									i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			    					i.putExtra("name", "dashboard");
			    					startActivity(i);
			    					finish();
			    				}
			    				else {			    				
			    					finish();
			    				}
			    			}
						});
						
						builder.setNegativeButton(SyncEngine.localizeString(LaunchScreen.this, "Email"), new DialogInterface.OnClickListener() {
						    @SuppressWarnings("deprecation")
							public void onClick(final DialogInterface dialog, final int which) {
				                Intent i = new Intent(Intent.ACTION_VIEW);
				                i.setData(Uri.parse("mailto:support%2Bandroid@eventsync.example?subject="+Uri.encode(SyncEngine.localizeString(LaunchScreen.this, "Error Downloading Updates on Android for ")+getString(R.string.app_name))+"&body="+Uri.encode(SyncEngine.localizeString(LaunchScreen.this, "If you have any information that may help us, please add a message before the error log")+":\n\n\n\n"+SyncEngine.localizeString(LaunchScreen.this, "Error Log")+":\n"+SyncEngine.getSyncLog())));
				                startActivity(i);
				                finish();
						    }
						});

						builder.setCancelable(false);
						AlertDialog dialog = builder.create();
						dialog.show();
					}		
				}
			});
		}
	}
	
	private void verifyStorageSpace() {
		SharedPreferences prefs = ShellUtils.getSharedPreferences(this, "Profile", Context.MODE_PRIVATE);
		
		// Required space is twice the server's database size minus the local size; for example 50
		// MB remote and 30 MB local gives 100 - 30 = 70 MB, shown as bytes / 1024 / 1024.
		long localSize = SyncEngine.getLocalDatabaseSize(this);
		long remoteSize = SyncEngine.getDatabaseSize(this) * 2; // 2 times for pad
		long requiredSpace = remoteSize - localSize;
		// The warning appears only once: Continue stores storageNagSeen in Profile preferences,
		// after which the check is skipped and initializeApp runs directly.
		if (SyncEngine.getStorageSpace() < requiredSpace && !prefs.getBoolean("storageNagSeen", false)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
			builder.setTitle("More storage space necessary");
			builder.setMessage("Your phone is low on storage space. To use this application, please have a minimum of "+Long.toString(requiredSpace / 1024 / 1024)+" MB free on your device.");
			builder.setCancelable(false);
			builder.setNegativeButton("Exit", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						finish();
					}
			});
			builder.setPositiveButton("Continue Anyways", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					prefs.edit().putBoolean("storageNagSeen", true).commit();
					initializeApp();
				}
			});
			builder.show();
		}
		else {
			initializeApp();
		}
	}

	/**
	 * Reuses the login layout as a show picker: the username field takes an abbreviation, the code
	 * field takes a slug, and the URL scheme, theme, staging and rot controls are revealed. On OK,
	 * exactly one filled field is checked with an HTTP request; both filled, or a failed check,
	 * shows the dialog again, and both empty selects test-show2.
	 */
	public void showAbbreviationDialog() {
		LayoutInflater factory = LayoutInflater.from(ctx);
		final View textEntryView = factory.inflate(R.layout.unlock_dialog, null);
		
		((TextView)textEntryView.findViewById(android.R.id.text1)).setText("Please enter which show abbreviation or group slug to use");
		
		final EditText etAbbr = ((EditText)textEntryView.findViewById(R.id.username));
		etAbbr.setHint("Show Abbreviation");
		// Removing the transformation shows the typed text in plain form, even in the field the
		// login dialog uses for passwords.
		etAbbr.setTransformationMethod(null);

		final EditText etSlug = (EditText)textEntryView.findViewById(R.id.unlock_code);
		etSlug.setHint("Slug");
		etSlug.setTransformationMethod(null);
		
		final EditText etUrlScheme = (EditText)textEntryView.findViewById(R.id.urlscheme);
		etUrlScheme.setVisibility(View.VISIBLE);
		// The hints show the defaults from resources; empty fields leave the stored urlscheme and
		// fm_theme untouched.
		etUrlScheme.setHint("Urlscheme (def: " + ctx.getString(R.string.fm_shortcode) +")");
		
		final EditText etTheme = (EditText)textEntryView.findViewById(R.id.theme);
		etTheme.setVisibility(View.VISIBLE);
		etTheme.setHint("Theme (def: " + ctx.getString(R.string.fm_theme) +")");
		
		textEntryView.findViewById(R.id.stagingLayout).setVisibility(View.VISIBLE);
		final ToggleButton stagingToggle = (ToggleButton)textEntryView.findViewById(R.id.toggleStaging);
		stagingToggle.setVisibility(View.VISIBLE);
		
		textEntryView.findViewById(R.id.rotLayout).setVisibility(View.VISIBLE);
		final ToggleButton rotToggle = (ToggleButton)textEntryView.findViewById(R.id.toggleRot);
		rotToggle.setVisibility(View.VISIBLE);
		

		AlertDialog enterCodeDialog = new AlertDialog.Builder(ctx)
			.setTitle("Which Show (Leave blank for test-show2)")
			.setView(textEntryView)
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(final DialogInterface dialog, final int which) {
					SharedPreferences prefs = ShellUtils.getShellSharedPreferences(LaunchScreen.this, "Prefs", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = prefs.edit();
					String customUrlScheme = null, customTheme = null;
					if (etUrlScheme.getText() != null && etUrlScheme.getText().length() > 0)
						customUrlScheme = etUrlScheme.getText().toString();
					if (etTheme.getText() != null && etTheme.getText().length() > 0)
						customTheme = etTheme.getText().toString();
					
					if (etAbbr.getText().toString().length() > 0 && etSlug.getText().toString().length() == 0) {
						
						// The abbreviation is valid when its currentVersion path answers HTTP 200;
						// cat.get() makes this click handler wait for the task's result.
						CheckAbbrevationTask cat = new CheckAbbrevationTask("http://api.eventsync.example/"+etAbbr.getText().toString()+"/data/currentVersion");
						cat.execute();
						
						try {
							if (cat.get()) {
								editor.putBoolean("staging", stagingToggle.isChecked());
								editor.putBoolean("rot", rotToggle.isChecked());
								// Underscores are stored as hyphens, so "my_show" is saved as
								// "my-show".
								editor.putString("fm_abbreviation",etAbbr.getText().toString().replace("_", "-"));
								if (customUrlScheme != null)
									editor.putString("urlscheme", customUrlScheme);
								if (customTheme != null)
									editor.putString("fm_theme", customTheme);
								editor.commit();
								FMApplication.updateRollbarCustomData(LaunchScreen.this);
								verifyStorageSpace();
							}
							else {
								Toast.makeText(ctx, "Invalid abbreviation", Toast.LENGTH_SHORT).show();
								dialog.dismiss();
								showAbbreviationDialog(); 
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else if (etSlug.getText().toString().length() > 0 && etAbbr.getText().toString().length() == 0) {
						// A slug is checked against the groups path on the configured server, and
						// when it is accepted control moves to Shell instead of the storage check.
						CheckAbbrevationTask cat = new CheckAbbrevationTask("https://" + SyncEngine.getServerUrl(ctx) + "/groups/"+etSlug.getText().toString());
						cat.execute();
						
						try {
							if (cat.get()) {
								editor.putString("fm_slug", etSlug.getText().toString());
								// Only rot is stored on the slug path; the staging toggle is not
								// saved.
								editor.putBoolean("rot", rotToggle.isChecked());
								if (customUrlScheme != null)
									editor.putString("urlscheme", customUrlScheme);
								if (customTheme != null)
									editor.putString("fm_theme", customTheme);
								editor.commit();
	
								Intent i = new Intent(LaunchScreen.this, Shell.class);
								startActivity(i);
							}
							else {
								Toast.makeText(ctx, "Invalid slug", Toast.LENGTH_SHORT).show();
								dialog.dismiss();
								showAbbreviationDialog(); 
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else if (etSlug.getText().toString().length() > 0 && etAbbr.getText().toString().length() > 0) {
						Toast.makeText(ctx, "Enter either an abbreviation or a slug.", Toast.LENGTH_SHORT).show();
						dialog.dismiss();
						showAbbreviationDialog(); 
					} else {
						// With both fields empty, the toggles and any custom scheme or theme are
						// still saved, with test-show2 as the abbreviation.
						editor.putBoolean("rot", rotToggle.isChecked());
						editor.putBoolean("staging", stagingToggle.isChecked());
						editor.putString("fm_abbreviation","test-show2");
						if (customUrlScheme != null)
							editor.putString("urlscheme", customUrlScheme);
						if (customTheme != null)
							editor.putString("fm_theme", customTheme);
						editor.commit();
						FMApplication.updateRollbarCustomData(LaunchScreen.this);
						verifyStorageSpace();
					}
				}
		})
		.create();
		enterCodeDialog.show();
	}

	/**
	 * ProgressDelegate callback that shows SyncEngine's current status message in the status text
	 * view.
	 */
	public void updateStatus(String status) {
		TextView tv = (TextView)findViewById(R.id.status_text_view);
		tv.setText(status);
	}
	
	/**
	 * The bar's maximum and current value come straight from SyncEngine through these two delegate
	 * calls.
	 */
	public void setMaxProgress(int max) {
		ProgressBar pb = (ProgressBar)findViewById(R.id.progress);
		pb.setMax(max);
	}
	
	public void setCurrentProgress(int progress) {
		ProgressBar pb = (ProgressBar)findViewById(R.id.progress);
		pb.setProgress(progress);
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return super.onKeyUp(keyCode, event);
	}
	
	@Override
	public void onBackPressed() {
		// super is not called, so Back never closes the screen; it only sets the sync's cancelled
		// flag and shows a cancelling status.
		cancelSync(null); // Whichever path we were in, we need to cancel the download immediately.
	}
		
	/**
	 * Returns true whenever the show record has a sponsor_launch_url, whether or not the image is
	 * cached yet. With cache true, a missing image starts caching; a found bitmap is recycled at
	 * once because it is loaded only to test whether it is present.
	 */
	public static boolean hasLegacySponsorLaunch(Context ctx, boolean cache) {
		boolean result = false;
		JSONObject show = SyncEngine.getShowRecord(ctx, false, false);
		if (show != null && show.has("sponsor_launch_url")) {
			if (cache) {
				Bitmap img = ImageCaching.imageForURL(ctx, show.optString("sponsor_launch_url"), false);
				if (img == null) {
					// If the image isn't in the cache yet, cache it now
					ImageCaching.cacheURL(ctx, show.optString("sponsor_launch_url"), null);
				}
				else {
					img.recycle();
				}
			}
			result = true;
		}
		return result;
	}
		
	/**
	 * The View parameter fits the signature of a layout click handler; onBackPressed passes null.
	 */
	public void cancelSync(View v) {
		SyncEngine.cancelled = true;
		this.updateStatus(SyncEngine.localizeString(this, "Cancelling..."));
	}
	
	/**
	 * Reports whether a GET to the given URL answers HTTP 200; any other status or any exception
	 * gives false.
	 */
	private class CheckAbbrevationTask extends AsyncTask<Void , Void , Boolean> { 
	    String u;
	    public CheckAbbrevationTask(String u) { 
	    	this.u = u;
	    } 
	    public Boolean doInBackground(Void ...params) { 

			try {
				 URL url = new URL(u); 
				 HttpURLConnection connection = (HttpURLConnection) url.openConnection();  
				 connection.setRequestMethod("GET");  
				 connection.connect(); 
				 
				 if (connection.getResponseCode() == HttpURLConnection.HTTP_OK)
					 return true;
			} catch(Exception e) {
				return false;
			}	
			return false;
	    }      
	} 
}
