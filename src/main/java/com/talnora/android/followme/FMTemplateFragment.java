/*
 * Hosts a WebView inside a fragment for pages built from the app's theme templates. getTemplate
 * assembles a Template from the theme JSON and CSS, and finishParsingTemplate turns it into an
 * HTML string without loading it. Every link the page follows goes through HTMLViewWebViewClient:
 * an optional URLListener sees it first, then shouldOverrideUrlLoading maps custom schemes to
 * detail screens or the URI launcher. The same client shows a progress dialog while a page loads,
 * dismisses it on finish or error, and then scrolls to scrollPosition. onCreateView must run
 * first, since it sets webView and installs both clients.
 */
package com.talnora.android.followme;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.MailTo;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.talnora.android.followme.Template.Template;
import com.talnora.android.followme.idio2014.R;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class FMTemplateFragment extends TimedFragment {

	/**
	 * Localized Loading... text, set in onCreateView.
	 */
	protected String loadingText;
	/**
	 * Becomes true once a page finishes or fails to load.
	 */
	protected boolean fullyLoaded = false;
	protected ProgressDialog progressDialog;
    /**
     * When false, onPageStarted shows no dialog.
     */
    protected boolean showProgressDialog = true;
    /**
     * Vertical offset in pixels that onPageFinished scrolls to.
     */
    protected int scrollPosition;
    /**
     * This fragment's own WebView, set in onCreateView; onPageFinished scrolls it.
     */
    protected WebViewMod webView;
    /**
     * Optional hook asked about each link before this fragment's own scheme handling.
     */
    protected URLListener urlListener;

    /**
     * Return true to mark the URL handled, which stops further checks and keeps the WebView from
     * loading it.
     */
    public interface URLListener {
        public boolean overrideUrl(WebView view, String url);
    }

    protected void setURLListener(URLListener urlListener) {
        this.urlListener = urlListener;
    }

	public class HTMLViewWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Listener first, then the fragment's schemes; with the method as written here, only
            // file: URLs reach the default WebViewClient behavior.
            if (urlListener != null && urlListener.overrideUrl(view, url)) {
                return true;
            } else if (FMTemplateFragment.this.shouldOverrideUrlLoading(view, url)) {
                return true;
            } else {
                return super.shouldOverrideUrlLoading(view, url);
            }
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
            if (showProgressDialog) {
                // BadTokenException comes when the activity's window can no longer take a dialog;
                // the page then loads without one.
                try {
                    progressDialog = ProgressDialog.show(activity, SyncEngine.localizeString(activity,"Loading..."), null, true);
                    progressDialog.setCancelable(true);
                } catch (WindowManager.BadTokenException e) {
                    e.printStackTrace();
                }
            }
			super.onPageStarted(view, url, favicon);
		}
		
		public void dismissProgressDialog() {
			try {
				// Nulling the field after dismiss makes the second call, from onPageFinished or
				// onReceivedError, a no-op; an IllegalArgumentException from a detached dialog
				// window is printed and ignored.
				if(progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
					progressDialog = null;
				}	
			} catch(IllegalArgumentException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			dismissProgressDialog();
			super.onPageFinished(view, url);
			fullyLoaded = true;
			// Scrolls once loading ends so the offset applies to the new page's content.
			webView.scrollTo(0, scrollPosition);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			dismissProgressDialog();
			fullyLoaded = true;
			super.onReceivedError(view, errorCode, description, failingUrl);
		}
	}

	/**
	 * Returns true for every URL it handles or ignores, which stops the WebView loading it; only
	 * file: URLs return false and load normally. A URL with no scheme is dropped with true. The
	 * app's own scheme is tested before file:, mailto and attendee.
	 */
	protected boolean shouldOverrideUrlLoading(WebView view, String url) {
		Uri uri = Uri.parse(url);
		if(uri.getScheme() != null) {
			if(uri.getScheme().equals("schedule")) {
				String serverId = url.substring(11);
	  			Cursor c = FMDatabase.getDatabase(activity).rawQuery("SELECT rowid FROM schedules WHERE serverId = ?", new String[] {serverId});
	  			if(c.moveToFirst()) {
	  				Intent i = new Intent(activity, EventDetail.class);
	  				i.putExtra("id", c.getLong(0));
	  				startActivity(i);
	  			}
	  			c.close();
			}
			else if(uri.getScheme().equals("speaker")) {
				String serverId = url.substring(10);
	  			Cursor c = FMDatabase.getDatabase(activity).rawQuery("SELECT rowid FROM speakers WHERE serverId = ?", new String[] {serverId});
	  			if(c.moveToFirst()) {
	  				Intent i = new Intent(activity, SpeakerDetailHTML.class);
	  				i.putExtra("id", c.getLong(0));
	  				startActivity(i);
	  			}
	  			c.close();
			}
			else if(uri.getScheme().equals("exhibitor")) {
				Intent i = new Intent(activity, ExhibitorDetail.class);
				i.putExtra("id", Long.parseLong(uri.getHost()));
				startActivity(i);
			} 
			else if(uri.getScheme().equals("event")) {
				Intent i = new Intent(activity, EventDetail.class);
				i.putExtra("id", Long.parseLong(uri.getHost()));
				startActivity(i);
			}
			else if (url.startsWith(SyncEngine.urlscheme(activity))) { // the app's own url scheme
				FMUriLauncher.launchUri(activity, Uri.parse(url), getSecondaryId());
			}
			else if (url.startsWith("file:")) { // loading static files, not links
				return false;
			}
			else if (uri.getScheme().equals("mailto")) {
				// Forwards the mailto address, subject and body as a plain-text send intent.
				MailTo mt = MailTo.parse(uri.toString());
				Intent i = new Intent(Intent.ACTION_SEND);
				i.setType("text/plain");
				i.putExtra(Intent.EXTRA_EMAIL, new String[]{mt.getTo()});
				i.putExtra(Intent.EXTRA_SUBJECT, mt.getSubject());
				i.putExtra(Intent.EXTRA_TEXT, mt.getBody());
				startActivity(i);
			}
			else if (uri.getScheme().equals("attendee")) {
				Intent i = new Intent(activity, MeetingAttendeeDetail.class);
				i.putExtra("attendeeId", uri.getHost());
				startActivity(i);
			}
			else {
				// Any other scheme goes to FMUriLauncher along with this fragment's secondary id.
				FMUriLauncher.launchUri(activity, Uri.parse(url), getSecondaryId());
			}
			return true;
		}
		else {
			return true;
		}
	}
	
	private class MyWebChromeClient extends WebChromeClient {
		public boolean onConsoleMessage(ConsoleMessage cm) {
			System.out.println(cm.message());
			return true;
		}
	}
	
    public static Template getTemplate(Context ctx, String templateName, boolean headerAndFooter) {
        Template tpl = null;
        try {
            JSONObject tplSource = new JSONObject(SyncEngine.getThemeData(ctx));
            String footer = tplSource.getString("footer");
            String css = SyncEngine.getThemeCSS(ctx);
            JSONObject templates = tplSource.getJSONObject("templates");
            String header = tplSource.getString("header");
            String body = templates.getString(templateName);
            String fullSrc = body;
            
            if(headerAndFooter) {
                  fullSrc = header + body + footer;
            }
            
            JSONObject resources = tplSource.getJSONObject("resources");
			Iterator<String> iter = resources.keys();
			while(iter.hasNext()) {
				String key = iter.next();
				String newUrl = SyncEngine.getThemeResourceURL(ctx, key);
				newUrl = "file:///" + newUrl;
				fullSrc = fullSrc.replace("[[" + key + "]]", newUrl);
				css = css.replace("[[" + key + "]]", newUrl);
			}
			
            tpl = new Template(fullSrc);
            tpl.assign("CSS", css);
        } 
        catch (JSONException e) {
                e.printStackTrace();
        }
        return tpl;
    }
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState, R.layout.webview_no_actionbar);
		
		webView = (WebViewMod)parentView.findViewById(R.id.webview);
		webView.setBackgroundColor(Color.TRANSPARENT);
		webView.setWebViewClient(new HTMLViewWebViewClient());
		webView.setWebChromeClient(new MyWebChromeClient());
		webView.getSettings().setAllowFileAccess(true);
		webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        webView.getSettings().setJavaScriptEnabled(true);
        loadingText = SyncEngine.localizeString(activity, "Loading...");

        return v;
	}
    /**
     * Parses the main block and returns the resulting HTML; the caller still has to load it into
     * webView.
     */
    protected String finishParsingTemplate(Template tpl) {
        tpl.parse("main");
        return tpl.out();
    }

}
