/*
 * Renders a theme template full-screen in an activity's WebView. Subclasses call onCreate with a
 * template name, which sets up the WebView and loads tpl through getTemplate;
 * finishParsingTemplate, called after that, parses the main block and loads the HTML.
 * HTMLViewWebViewClient shows a progress dialog on each page start, dismisses it on finish or
 * error, restores the scroll offset saved in onPause and then calls the pageFinishedLoading hook.
 * Links go through shouldOverrideUrlLoading, which maps custom schemes, exhibitor categories among
 * them, to screens.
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

public class FMTemplateTheme extends TimedDualPaneActivity {
	/**
	 * Built in onCreate; null when the theme JSON lacks a needed key.
	 */
	protected Template tpl;
	protected String src;
	/**
	 * Becomes true once a page finishes or fails to load.
	 */
	protected boolean fullyLoaded = false;
	protected ProgressDialog progressDialog;
    /**
     * Counter behind createUniqueImageName; starts at 0, so the first name is img1.
     */
    private int imgCounter;
    /**
     * Vertical offset saved in onPause and reapplied when a page finishes.
     */
    protected int scrollPosition;

	/**
	 * This screen's own view, set in onCreate.
	 */
	protected WebViewMod webView;
	
	public class HTMLViewWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// The activity's scheme handling returns false only for file: URLs, so only those
			// reach the default behavior.
			if(FMTemplateTheme.this.shouldOverrideUrlLoading(view, url)) {
				return true;
			}
			else {
				return super.shouldOverrideUrlLoading(view, url);
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
      		// The dialog shows on every page start; BadTokenException, raised when the window can
      		// no longer take a dialog, is printed and loading goes on.
      		try {
                progressDialog = ProgressDialog.show(FMTemplateTheme.this, SyncEngine.localizeString(FMTemplateTheme.this, "Loading..."), null, true);
                progressDialog.setCancelable(true);
            } catch (WindowManager.BadTokenException e) {
                e.printStackTrace();
            }
			super.onPageStarted(view, url, favicon);
		}
		
		public void dismissProgressDialog() {
			try {
				if(progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
					// Nulling the field makes the second call, from onPageFinished or
					// onReceivedError, a no-op.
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
			// Scrolls back to where onPause left the page, then lets subclasses react through
			// pageFinishedLoading.
			webView.scrollTo(0, scrollPosition);
			pageFinishedLoading(view, url);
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
	 * Empty hook run at the end of onPageFinished for subclasses to override.
	 */
	protected void pageFinishedLoading(WebView view, String url) {}
	
	protected boolean shouldOverrideUrlLoading(WebView view, String url) {
		Uri uri = Uri.parse(url);
		if(uri.getScheme() != null) {
			if(uri.getScheme().equals("schedule")) {
				String serverId = url.substring(11);
	  			Cursor c = FMDatabase.getDatabase(this).rawQuery("SELECT rowid FROM schedules WHERE serverId = ?", new String[] {serverId});
	  			if(c.moveToFirst()) {
	  				Intent i = new Intent(this, EventDetail.class);
	  				i.putExtra("id", c.getLong(0));
	  				startActivity(i);
	  			}
	  			c.close();
			}
			else if(uri.getScheme().equals("speaker")) {
				String serverId = url.substring(10);
	  			Cursor c = FMDatabase.getDatabase(this).rawQuery("SELECT rowid FROM speakers WHERE serverId = ?", new String[] {serverId});
	  			if(c.moveToFirst()) {
	  				Intent i = new Intent(this, SpeakerDetailHTML.class);
	  				i.putExtra("id", c.getLong(0));
	  				startActivity(i);
	  			}
	  			c.close();
			}
			else if(uri.getScheme().equals("exhibitor")) {
				Intent i = new Intent(this, ExhibitorDetail.class);
				i.putExtra("id", Long.parseLong(uri.getHost()));
				startActivity(i);
			} 
			else if(uri.getScheme().equals("event")) {
				Intent i = new Intent(this, EventDetail.class);
				i.putExtra("id", Long.parseLong(uri.getHost()));
				startActivity(i);
			}
			else if (url.startsWith(SyncEngine.urlscheme(this))) {
				FMUriLauncher.launchUri(this, Uri.parse(url), getSecondaryId());
			}
			else if (url.startsWith("file:")) { // loading static files, not links
				return false;
			}
			else if (uri.getScheme().equals("mailto")) {
				MailTo mt = MailTo.parse(uri.toString());
				Intent i = new Intent(Intent.ACTION_SEND);
				i.setType("text/plain");
				i.putExtra(Intent.EXTRA_EMAIL, new String[]{mt.getTo()});
				i.putExtra(Intent.EXTRA_SUBJECT, mt.getSubject());
				i.putExtra(Intent.EXTRA_TEXT, mt.getBody());
				startActivity(i);
			}
			else if (uri.getScheme().equals("exhibitorcategory")) {
				Intent i = new Intent(this, Exhibitors.class);
				i.putExtra("categoryId", Long.parseLong(uri.getHost()));
				startActivity(i);
			}
			else if (uri.getScheme().equals("attendee")) {
				Intent i = new Intent(this, MeetingAttendeeDetail.class);
				i.putExtra("attendeeId", uri.getHost());
				startActivity(i);
			}
			else {
				// Unmatched schemes go to FMUriLauncher with this screen's secondary id.
				FMUriLauncher.launchUri(this, Uri.parse(url), getSecondaryId());
			}
			return true;
		}
		else {
			return true;
		}
	}
	
	protected void finishParsingTemplate() {
		tpl.parse("main");
		String html = tpl.out();
		
		webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
		webView.getSettings().setJavaScriptEnabled(true);
		
		webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);  
	}
	
	public void onCreate(Bundle savedInstanceState, String tplName) {
        super.onCreate(savedInstanceState);
		setContentView(R.layout.webview_no_actionbar);
		webView = (WebViewMod)findViewById(R.id.webview);
		webView.setBackgroundColor(Color.TRANSPARENT);
		webView.setWebViewClient(new HTMLViewWebViewClient());
		webView.setWebChromeClient(new MyWebChromeClient());
		webView.getSettings().setAllowFileAccess(true);
		tpl = getTemplate(this, tplName, true);
	}
	
	/**
	 * Prints JavaScript console messages to standard output and returns true to mark them handled.
	 */
	private class MyWebChromeClient extends WebChromeClient {
		public boolean onConsoleMessage(ConsoleMessage cm) {
			System.out.println(cm.message());
			return true;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saved here so the next onPageFinished can scroll back to it.
		scrollPosition = webView.getScrollY();
	}

    /**
     * The name depends only on the counter, not on imageUrl, running img1, img2 and so on per
     * instance.
     */
    protected String createUniqueImageName(String imageUrl) {
        imgCounter++;
        return "img" + imgCounter;
    }

    protected void scrollToBottom() {
        // pageDown(true) jumps straight to the bottom instead of moving one page.
        webView.pageDown(true);
    }
    protected void updateImageWithSrcURL(String imgId, String url) {
        // Runs a script setting document[imgId].src to url; imgId is inserted as written and url
        // between single quotes.
        webView.loadUrl("javascript:document[" + imgId + "].src='" + url + "';");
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

}
