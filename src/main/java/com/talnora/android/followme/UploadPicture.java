/*
 * Shows the image named by the launching intent's EXTRA_STREAM uri with a caption box and an
 * upload button. Pressing the button opens a progress dialog and starts UploadTask, which POSTs
 * the raw image bytes to the show's picture upload address with the caption in the query string.
 * The progressDialog field links the click handler to onPostExecute, which dismisses it. On HTTP
 * 200 the screen finishes with RESULT_OK; any other outcome leaves it open with an alert so the
 * user can press upload again.
 */
package com.talnora.android.followme;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.talnora.android.followme.idio2014.R;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Uploads the image of the EXTRA_STREAM extra with the caption typed here to the show's pictures,
 * then returns to the gallery (RESULT_OK).
 */
public class UploadPicture extends TimedDualPaneActivity {

	Uri imageUri;
	EditText captionText;
	ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.upload_picture);
		actionBar.setTitle(SyncEngine.localizeString(this, "Upload Photo"));

		// Kept in a field because doInBackground opens this uri again through the content resolver
		// to stream the bytes; here it is only displayed.
		imageUri = (Uri) getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
		((ImageView) findViewById(R.id.uploadImage)).setImageURI(imageUri);
		captionText = (EditText) findViewById(R.id.uploadCaption);
		captionText.setHint(SyncEngine.localizeString(this, "Caption"));

		Button upload = (Button) findViewById(R.id.uploadButton);
		upload.setText(SyncEngine.localizeString(this, "Upload"));
		upload.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog is indeterminate, and the caption is read now, on the UI thread, so
				// the background task never touches the EditText.
				progressDialog = ProgressDialog.show(UploadPicture.this, null, SyncEngine.localizeString(UploadPicture.this, "Uploading..."), true);
				new UploadTask(captionText.getText().toString()).execute();
			}
		});
	}

	private class UploadTask extends AsyncTask<Void, Void, Boolean> {
		private String caption;

		UploadTask(String caption) {
			this.caption = caption;
		}

		@Override
		protected Boolean doInBackground(Void... args) {
			// Uri.encode percent-escapes the caption so it survives in the query string, e.g. "Day
			// 1" becomes "Day%201".
			String postURL = "http://" + SyncEngine.getServerUrl(UploadPicture.this) + "/" + SyncEngine.abbreviation(UploadPicture.this)
					+ "/pictures/upload?caption=" + Uri.encode(caption);
			try {
				HttpURLConnection connection = (HttpURLConnection) new URL(postURL).openConnection();
				// Ten seconds to connect, then up to sixty seconds per read while waiting for the
				// server's reply.
				connection.setConnectTimeout(10000);
				connection.setReadTimeout(60000);
				connection.setDoOutput(true);
				connection.setRequestMethod("POST");
				// The body is the bare image bytes, with no multipart wrapping.
				connection.setRequestProperty("Content-Type", "application/octet-stream");
				InputStream in = getContentResolver().openInputStream(imageUri);
				OutputStream out = connection.getOutputStream();
				byte[] buffer = new byte[8192];
				// Copies 8 KB chunks until read returns -1 at the end of the stream.
				for (int n; (n = in.read(buffer)) > 0;) {
					out.write(buffer, 0, n);
				}
				in.close();
				out.close();
				// Only status 200 counts as success; any other code, including other 2xx codes,
				// returns false.
				return connection.getResponseCode() == HttpURLConnection.HTTP_OK;
			} catch (Exception e) {
				e.printStackTrace();
				// Any exception, such as an unreadable uri or a timeout, becomes false and so
				// shows the alert.
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean uploaded) {
			// Runs on the UI thread, so the dialog can be dismissed and the activity finished
			// here.
			progressDialog.dismiss();
			if (uploaded) {
				setResult(RESULT_OK);
				finish();
			} else {
				Crouton.makeText(UploadPicture.this, SyncEngine.localizeString(UploadPicture.this, "Unable to upload Photo"), Style.ALERT).show();
			}
		}
	}
}
