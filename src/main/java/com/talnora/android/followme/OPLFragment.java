/*
 * Shows an online-profile login form in a WebView and links the device to a server account.
 * onActivityCreated starts InitializeOPLTask, which builds the form from the
 * "online_profile_login" template on a background thread, loads the HTML and registers this
 * fragment as the form's callback. Links the page opens with the app's URL scheme are caught in
 * shouldOverrideUrlLoading. A submitForm link stores its URL in submitUrl and asks the page to
 * check the form; onCompleteCheck then logs in with that URL or shows a toast.
 * OnlineProfileLoginTask posts the credentials and, on success, saves them, deletes server-sourced
 * user rows and restarts at LaunchScreen with a forced sync.
 */
package com.talnora.android.followme;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.webkit.WebView;
import android.widget.Toast;

import com.talnora.android.followme.Template.Template;
import com.talnora.android.followme.Template.TemplateForm;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class OPLFragment extends FMTemplateFragment implements
        TemplateForm.JavascriptCallbacks {
    public static final String TAG = "OPLFragment";
    /**
     * Set in InitializeOPLTask.onPostExecute; onSubmitClick needs it set before any submit link
     * arrives.
     */
    private TemplateForm templateForm = null;
    /**
     * Carries the submit link's URL from onSubmitClick to the asynchronous onCompleteCheck reply;
     * null when no submit is pending.
     */
    private String submitUrl = null;


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setTimedAction("Online Profile Login");
        init();
    }
    
    /**
     * The form action and the help button are built as <urlscheme>://submitForm and
     * <urlscheme>://oplHelp, so those two hosts are handled here and reported as handled; every
     * other URL goes to the superclass.
     */
    protected boolean shouldOverrideUrlLoading(WebView view, String url) {
        final Uri uri = Uri.parse(url);
        final String host = uri.getHost();
        boolean handled = true;        
        if ("submitForm".equals(host)) {
            onSubmitClick(url);
        } else if ("oplHelp".equals(host)) {
            onHelpClick();
        } else {
            handled = super.shouldOverrideUrlLoading(view, url);
        }
        return handled;
    }

    @Override
    public void onCompleteCheck(final boolean isComplete) {
        // The page answers on WebView's own thread; the toast needs the main thread.
        activity.runOnUiThread(new Runnable() { public void run() {
        // Logs in only when the page reports the form complete and a submit is pending; a
        // completed check with no stored URL still shows the error toast.
        if (isComplete && submitUrl != null) {
            login(submitUrl);
        } else {
            Toast
                    .makeText(activity,
                            SyncEngine
                                    .localizeString(
                                            activity,
                                            "OnlineProfileRequiredFieldError",
                                            "You must supply an email address and a password."),
                            Toast.LENGTH_LONG).show();
        }
    	
        submitUrl = null; //null out submitUrl...     
        }});
    }

    private void init() {
        // Template building runs on a background thread, and the WebView is filled only in the
        // task's onPostExecute.
        new InitializeOPLTask().execute();
    }

    private void onHelpClick() {
        // A locally defined help screen wins: if the screens table has a row named
        // onlineProfileLoginHelp, ScreenRenderer shows it; otherwise HTMLView loads a hosted help
        // page whose path contains the app abbreviation.
        Cursor cursor = FMDatabase.getDatabase(activity).rawQuery("SELECT rowId FROM screens WHERE name = ?",
                    new String[] {"onlineProfileLoginHelp"});
        Intent intent;
        if (cursor.moveToFirst()) {
            intent = new Intent(activity, ScreenRenderer.class);
            intent.putExtra("name", "onlineProfileLoginHelp");
        } else {
            intent = new Intent(activity, HTMLView.class);
            String url = "http://www.appmaker.example/" + SyncEngine.abbreviation(activity) + "/iphone/loginhelp.html";
            intent.putExtra("url", url);
            intent.putExtra("title",
                    SyncEngine.localizeString(activity, "Help"));        	
        }
        cursor.close();
        activity.startActivity(intent);
    }

    private void onSubmitClick(String url) {
    	// Submission is two-step: the URL is kept here and the page runs its own completeness
    	// check, answering through onCompleteCheck.
    	submitUrl = url;
    	templateForm.checkFormComplete();
    }

    private void login(String url) {        
        String email = "";
        String password = "";

        try {
            // The form uses method get, so the field values arrive in the submit URL's query
            // string; if parsing throws, both stay empty strings and the request is still sent.
            JSONObject values = TemplateForm.getQueryParams(url);
            email = values.optString("email", "");
            password = values.optString("password", "");

        } catch (JSONException jex) {
            jex.printStackTrace();
        }

        new OnlineProfileLoginTask(activity, email, password).execute();
    }

    /**
     * Sends the credentials to the server's linkAccount endpoint; the Boolean result is true when
     * linking failed and false when it succeeded.
     */
    private class OnlineProfileLoginTask extends AsyncTask<Void, Void, Boolean> {

        private Context ctx;
        private String url;
        private String emailAddress;
        private String password;


        public OnlineProfileLoginTask(Context ctx, String emailAddress, String password) {
            this.ctx = ctx;
            this.emailAddress = emailAddress;
            this.password = password;
            // The URL is fixed at construction, with the device's ANDROID_ID and the install id in
            // its query string.
            this.url = "https://" + SyncEngine.getServerUrl(ctx) + "/"
                    + SyncEngine.abbreviation(ctx) + "/android/linkAccount?"
                    + "device_id=" + Settings.System.getString(ctx.getContentResolver(),Settings.Secure.ANDROID_ID)
                    + "&install_id=" + Installation.id(ctx)
                    ;
        }

        @Override
        public Boolean doInBackground(Void... params) {
            try {
                HttpURLConnection connection = (HttpURLConnection)
                        new URL(url)
                                .openConnection();
                // Waits up to 30 seconds to connect and 60 seconds for each read.
                connection.setConnectTimeout(30000);
                connection.setReadTimeout(60000);

                // The credentials go in the form body, not in the URL.
                connection.setRequestMethod("POST");
                connection.addRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                connection.setDoInput(true);
                connection.setDoOutput(true);
                connection.connect();
                OutputStream out = connection.getOutputStream();
                // Both values are percent-encoded with Uri.encode, so an '&' or '=' in a password
                // cannot split the form fields; for example, a&b is sent as a%26b.
                out.write(("username=" + Uri.encode(emailAddress) + "&password=" + Uri.encode(password)).getBytes("UTF-8"));
                out.close();

                StringBuilder responseBuilder = new StringBuilder();
                BufferedReader reader = new BufferedReader(
                            new InputStreamReader(connection.getInputStream(), "UTF-8"));

                String oneLine;
                // Reads the whole body, restoring a newline after each line, before it is parsed
                // as JSON.
                while ((oneLine = reader.readLine()) != null) {
                    responseBuilder.append(oneLine);
                    responseBuilder.append('\n');
                }
                reader.close();
                connection.disconnect();
            
                System.out.println(responseBuilder.toString());

                // Returns the server's error flag as given; a response without that flag counts as
                // an error (default true), and any exception, such as a body that is not JSON,
                // also ends in true below.
                return (new JSONObject(responseBuilder.toString()).optBoolean("error", true));

            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        }



        /**
         * Runs on the main thread with the result of doInBackground.
         */
        public void onPostExecute(Boolean error) {
            if (!error) {

                AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                builder.setTitle(
                        SyncEngine.localizeString(ctx,
                                "onlineLoginSuccessTitle",
                                "Account linked successfully"));
                builder.setMessage(
                        SyncEngine.localizeString(ctx,
                                "onlineLoginSuccessMessage",
                                "Your account has been linked successfully.  This app will now download your profile."));
                // The dialog cannot be dismissed by back or outside taps, so the success steps
                // below run only through the OK button.
                builder.setCancelable(false);
                builder.setPositiveButton(
                                SyncEngine.localizeString(ctx, "OK", "OK"),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                            int which) {
                                        Intent intent = new Intent(ctx,
                                                LaunchScreen.class);
                                        intent.putExtra("force_sync", true);
                                        intent.putExtra("no_delay", true);
                                        // Stores the credentials that just worked and sets the SSI
                                        // and EI values to 0 before the restart.
                                        SharedPreferences.Editor prefsEditor = ShellUtils
                                                .getSharedPreferences(ctx,
                                                        "Prefs", Context.MODE_PRIVATE).edit();
                                        prefsEditor.putString("OnlineUsername",emailAddress);
                                        prefsEditor.putString("OnlinePassword", password);
                                        prefsEditor.putInt("SSI", 0);
                                        prefsEditor.putInt("EI", 0);
                                        prefsEditor.commit();
                                        // Drop server-sourced user data so the newly linked account starts clean
                                        UserDatabase
                                        .getDatabase(ctx)
                                        .execSQL(
                                                "DELETE FROM userScheduleItems WHERE isFromServer <> 0");
                                        UserDatabase
                                                .getDatabase(ctx)
                                                .execSQL(
                                                        "DELETE FROM userExhibitorTags WHERE isFromServer <> 0");
                                        UserDatabase
                                                .getDatabase(ctx)
                                                .execSQL(
                                                        "DELETE FROM userExhibitorVisits WHERE isFromServer <> 0");
                                        // Finishes the hosting activity and then opens
                                        // LaunchScreen with the force_sync and no_delay extras, so
                                        // the newly linked profile is downloaded.
                                        activity.finish();
                                        ctx.startActivity(intent);
                                    }
                                });
                builder.show();

            } else {
                // On failure the OK button only dismisses the dialog, and the form stays on screen
                // for another attempt.
                AlertDialog dialog = new AlertDialog.Builder(
                        ctx)
                        .setTitle(SyncEngine.localizeString(ctx, "Error"))
                        .setMessage(
                                SyncEngine
                                        .localizeString(
                                                ctx,
                                                "invalidLinkMessage",
                                                "Your account could not be linked. Please re-check your settings and try again."))
                        .setNegativeButton(
                                SyncEngine.localizeString(ctx, "OK"), null)
                        .create();

                dialog.show();
            }
        }
    }

    /**
     * Builds the form off the main thread and keeps it in its own field until onPostExecute hands
     * it to the fragment.
     */
    private class InitializeOPLTask extends AsyncTask<Void, Void, String> {

        TemplateForm form = null;

        @Override
        public String doInBackground(Void... params) {
            Template template = FMTemplateFragment.getTemplate(activity, "online_profile_login", true);

            form = new TemplateForm(template);
            // The get method puts the field values in the submit URL that login parses, and the
            // action's custom scheme lets shouldOverrideUrlLoading catch the submit.
            form.setFormMethod("get");
            form.setFormAction(SyncEngine.urlscheme(activity) + "://submitForm");

            form.createParagraph(SyncEngine
                    .localizeString(
                            activity,
                            "onlineProfileExplanation",
                            "This allows your online schedule and exhibitors to be imported. Changes on the show's website can take up to 24 hours to be imported."));

            // Pre-fills the email field with the last saved username; the password field always
            // starts empty.
            String email = ShellUtils.getSharedPreferences(activity, "Prefs", Context.MODE_PRIVATE)
                    .getString("OnlineUsername", null);
            form.createSingleline("email", "email",
                            SyncEngine.localizeString(activity, "onlineProfileUsername", "Email Address"),
                            email, true);
            form.createSingleline("password", "password",
                            SyncEngine.localizeString(activity, "onlineProfilePassword", "Password"), null, true);
            form.createSubmitButton(
                    SyncEngine.localizeString(activity, "Submit"));

            // The help button is shown unless this feature flag is turned off (the default is on),
            // and its link routes back to onHelpClick.
            if (SyncEngine.isFeatureEnabled(activity, "onlineProfileShowHelpButton", true)) {
                template.assign("BUTTONURL", SyncEngine.urlscheme(activity) + "://oplHelp");
                template.parse("main.helpbutton");
            }
            return finishParsingTemplate(template);
        }

        @Override
        public void onPostExecute(String html) {
            // The form, WebView and callbacks are wired together only here, on the main thread,
            // before the HTML is loaded with no base URL.
            templateForm = form;
            templateForm.setWebview(webView);
            templateForm.setCallbacks(OPLFragment.this);
            webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);

        }
    }

}
