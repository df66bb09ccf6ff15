/*
 * Builds the settings screen: a list of options chosen by feature flags, stored preferences and
 * device type, two on/off toggle rows and a footer showing the app version. Taps on the list are
 * routed by comparing the tapped row's text with the same localized captions used to build it, so
 * setupList and onItemClick must use matching caption keys. Options write to the "Prefs" and
 * "FM_Profile" shared preferences, open other activities or dialogs, link a badge through a
 * blocking HTTP GET followed by a forced sync, or email notes assembled from three tables through
 * a template. The multi-device sync screen is started for a result, which onActivityResult
 * handles.
 */
package com.talnora.android.followme;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.talnora.android.followme.DataTypes.Place;
import com.talnora.android.followme.Template.Template;
import com.talnora.android.followme.idio2014.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements SyncEngine.Delegate so it can pass itself to the forced sync after multi-device
 * linking; its syncDone does nothing.
 */
public class Settings extends TimedDualPaneActivity implements AdapterView.OnItemClickListener, SyncEngine.Delegate {
    /**
     * Set in setupList and read in onItemClick, which takes the tapped caption from this list's
     * adapter.
     */
    ListView settingsList;
    /**
     * Request code passed to startActivityForResult for the multi-device sync screen and matched
     * again in onActivityResult.
     */
    private int MULTI_DEVICE_SYNC = 1;

    /**
     * The layout must be set before setupList, because setupList looks up the toggles and the list
     * by id.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings);
        actionBar.setTitle(SyncEngine.localizeString(this, "Settings"));

        setupList();
    }

    /**
     * Rows appear in the order they are added here, and each row is added only if its condition
     * holds. Every caption passes through SyncEngine.localizeString, and onItemClick compares
     * against the same calls, so a caption change here must be mirrored there.
     */
    public void setupList() {
        ArrayList<String> options = new ArrayList<String>();

        if (SyncEngine.isFeatureEnabled(this, "onlineProfile",false )) {
            options.add(SyncEngine.localizeString(this, "Online Profile Login"));
        }

        if (SyncEngine.isFeatureEnabled(this, "leadsAllowBadgeLink", false)) {
            options.add(SyncEngine.localizeString(this, "Link My Badge"));
        }

        if (SyncEngine.isFeatureEnabled(this, "myProfile", true)) {
            options.add(SyncEngine.localizeString(this, "MyProfile"));
        }

        options.add(SyncEngine.localizeString(this, "Invite your Friends"));
        options.add(SyncEngine.localizeString(this, "Email All Notes"));

        if (SyncEngine.isFeatureEnabled(this, "linkExhibitorAccount", false)) {
            options.add(SyncEngine.localizeString(this, "Link Exhibitor Account"));
        }

        if (SyncEngine.isFeatureEnabled(this, "multidevicesync", false)) {
            options.add(SyncEngine.localizeString(this, "Multi Device Sync"));
        }

        SharedPreferences prefs = ShellUtils.getSharedPreferences(this, "Prefs", MODE_PRIVATE);

        // The row needs a stored, non-empty staff id. A key saved as an empty string counts as
        // absent.
        if (prefs.contains("linkedStaffId") && prefs.getString("linkedStaffId", "").length()  > 0) {
            options.add(SyncEngine.localizeString(this, "Set Availability"));
        }

        if (SyncEngine.isFeatureEnabled(this, "languageSelector", false)) {
            options.add(SyncEngine.localizeString(this, "Select Language"));
        }

        if (SyncEngine.isExhibitorDevice(this)) {
            options.add(SyncEngine.localizeString(this, "Lead Scanner Settings"));
        }

        options.add(SyncEngine.localizeString(this, "PrivacyPolicy"));

        // The exit row is offered only when the slug is non-empty.
        if (SyncEngine.slug(this).length() > 0) {
            options.add(SyncEngine.localizeString(this, "ExitToShell", "Exit to show list"));
        }


        // These two captions are fixed English strings, not localized, and onItemClick matches
        // them literally.
        if (SyncEngine.isDevMode(this)) {
            options.add("Custom URI");
            options.add("Custom Captions");
        }

        final TextView exportCalendarTextView = (TextView)findViewById(R.id.exportCalendarTextView);
        exportCalendarTextView.setText(SyncEngine.localizeString(this, "Export All Events to Calendar"));
        final ToggleButton exportCalendarButton = (ToggleButton) findViewById(R.id.exportCalendarButton);
        exportCalendarButton.setTextOff(SyncEngine.localizeString(this, "Off"));
        exportCalendarButton.setTextOn(SyncEngine.localizeString(this, "On"));

        final TextView mapNotesTextView = (TextView) findViewById(R.id.mapNotesTextView);
        mapNotesTextView.setText(SyncEngine.localizeString(this, "Show Notes on Maps"));
        final ToggleButton mapNotesButton = (ToggleButton) findViewById(R.id.mapNotesButton);
        mapNotesButton.setTextOff(SyncEngine.localizeString(this, "Off"));
        mapNotesButton.setTextOn(SyncEngine.localizeString(this, "On"));

        // Below API 14, or when calendarsync is off, both toggle pairs are hidden, the map-notes
        // pair included, whatever mapsAllowDropNotes says later.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH || !SyncEngine.isFeatureEnabled(this, "calendarsync", false)) {
            exportCalendarButton.setVisibility(View.GONE);
            exportCalendarTextView.setVisibility(View.GONE);
            mapNotesTextView.setVisibility(View.GONE);
            mapNotesButton.setVisibility(View.GONE);
        }

        // The calendar toggle is only ever set to checked here. When the stored value is false,
        // the toggle keeps the state given by the layout.
        boolean calendarToggled = prefs.getBoolean("exportEventsToCalendar", false);
        if (calendarToggled) {
            exportCalendarButton.setChecked(true);
        }

        settingsList = (ListView) findViewById(R.id.settingsList);

        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent, because the ListView takes ownership of it when it is added as
        // a footer.
        View footerView = inflater.inflate(R.layout.settings_footer, null, false);

        TextView versionNumber = (TextView) footerView.findViewById(R.id.version);
        PackageManager pm = getPackageManager();
        PackageInfo pi = null;
        try {
            pi = pm.getPackageInfo(this.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {

            e.printStackTrace();
        }
        // If the package lookup fails, pi stays null and the version text keeps whatever the
        // layout gives it.
        if (pi != null) {
            versionNumber.setText("Follow Me v" + pi.versionName);
        }


        // The footer is added before setAdapter below, which older platform versions require. The
        // footer carries no data, so getItem returns null for it, and onItemClick ignores such
        // taps.
        settingsList.addFooterView(footerView);

        // When drop notes are off, the map-notes pair is hidden. Otherwise a missing
        // showNotesOnMaps key reads as true, so the toggle starts checked. A stored false skips
        // this branch and leaves the toggle in its layout state.
        if (!SyncEngine.isFeatureEnabled(this, "mapsAllowDropNotes", false)) {
            mapNotesTextView.setVisibility(View.GONE);
            mapNotesButton.setVisibility(View.GONE);
        } else if (ShellUtils.getSharedPreferences(this, "Prefs", MODE_PRIVATE).getBoolean("showNotesOnMaps", true)) {

            boolean showNotes = ShellUtils.getSharedPreferences(this, "Prefs", MODE_PRIVATE).getBoolean("showNotesOnMaps", true);
            mapNotesButton.setChecked(showNotes);
        }

        // The adapter shows the options list built above. Each String becomes one row, with its
        // text in list_complex_title.
        settingsList.setAdapter(new FormattedListArrayAdapter(
                this, R.layout.generic_list_row, R.id.list_complex_title, options));

        settingsList.setOnItemClickListener(this);
    }

    /**
     * Receives the tapped ToggleButton and stores its new checked state synchronously with commit,
     * so the value is on disk before the call returns.
     */
    public void exportCalendarToggled(View button) {
        SharedPreferences prefs = ShellUtils.getSharedPreferences(this, "Prefs", MODE_PRIVATE);
        prefs.edit().putBoolean("exportEventsToCalendar", ((ToggleButton) button).isChecked()).commit();
    }

    /**
     * Same pattern as the calendar toggle, under the key that setupList reads back to set this
     * toggle's state.
     */
    public void mapNotesToggled(View button) {
        SharedPreferences prefs = ShellUtils.getSharedPreferences(this, "Prefs", MODE_PRIVATE);
        prefs.edit().putBoolean("showNotesOnMaps", ((ToggleButton)button).isChecked()).commit();
    }

    /**
     * Dispatches on caption text through an else-if chain. If two keys localized to the same text,
     * only the first matching branch would ever run. A null caption, which is what the footer row
     * returns, falls through with no action.
     */
    public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
        String caption = (String) settingsList.getAdapter().getItem(position);
        if (caption != null) {
            if (caption.equals(SyncEngine.localizeString(this, "Online Profile Login"))) {
                Utils.onlineProfileLogin(this);
            } else if (caption.equals(SyncEngine.localizeString(this, "MyProfile"))) {
                Intent i = new Intent(this, MyProfile.class);
                startActivity(i);
            } else if (caption.equals(SyncEngine.localizeString(this, "Invite your Friends"))) {
                inviteYourFriends();
            } else if (caption.equals(SyncEngine.localizeString(this, "Email All Notes"))) {
                emailNotes();
            } else if (caption.equals(SyncEngine.localizeString(this, "Link My Badge"))) {
                // The badge dialog is built only inside the connectivity callback, so no dialog is
                // shown until a connection has been confirmed.
                ConnectivityCheck.isConnected(this, new ConnectivityCheck.ConnectivityDeterminedListener() {
                    @Override
                    public void onConnectionEstablished() {
                        final Context ctx = Settings.this;
                        LayoutInflater inflater = LayoutInflater.from(ctx);
                        final View textEntryView = inflater.inflate(R.layout.link_account_dialog, null);

                        TextView helpField = (TextView) textEntryView.findViewById(R.id.online_profile_help);
                        // The second argument is used as the text when the key has no
                        // localization.
                        helpField.setText(SyncEngine.localizeString(ctx, "linkBadgeExplaination", "This allows you to link your show badge to this device."));

                        // The email_address field holds the badge number and the password field
                        // holds the last name, as the hints show.
                        final EditText emailAddressField = (EditText) textEntryView.findViewById(R.id.email_address);
                        emailAddressField.setHint(SyncEngine.localizeString(ctx, "Badge Number"));
                        final EditText passwordField = (EditText) textEntryView.findViewById(R.id.password);
                        passwordField.setHint(SyncEngine.localizeString(ctx, "Last Name"));
                        AlertDialog.Builder linkBuilder = new AlertDialog.Builder(Settings.this)
                                .setTitle(SyncEngine.localizeString(ctx, "Link Account"))
                                .setView(textEntryView);
                        // The whole link attempt runs inside the positive-button handler. Cancel
                        // simply closes the dialog.
                        linkBuilder.setPositiveButton(SyncEngine.localizeString(ctx, "Link"), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {

                                final String emailAddress = emailAddressField.getText().toString();
                                final String password = passwordField.getText().toString();
                                boolean success = false;

                                // The badge and last name are escaped with Uri.encode, so spaces
                                // or ampersands in a surname cannot break the query. The device id
                                // and install id are appended as they are.
                                String attendeeReq = "https://m.eventapp.example/" + SyncEngine.abbreviation(Settings.this) + "/android/linkBadge" +
                                        "?device_id=" + android.provider.Settings.System.getString(Settings.this.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID)
                                        + "&install_id=" + Installation.id(ctx)
                                        + "&badge=" + Uri.encode(emailAddress)
                                        + "&lastname=" + Uri.encode(password);

                                // The request runs on the UI thread, as LaunchScreen's unlock does.
                                FMApplication.disableStrictMode();
                                try {
                                    URL url = new URL(attendeeReq);
                                    HttpURLConnection c = (HttpURLConnection) url.openConnection();
                                    // A slow server can hold this handler for up to 30 s to
                                    // connect plus 60 s to read, because it runs on the calling
                                    // thread.
                                    c.setConnectTimeout(30000); //30sec
                                    c.setReadTimeout(60000);    //60sec
                                    c.setRequestMethod("GET");
                                    c.addRequestProperty("Content-Type", "application/json");
                                    c.setDoInput(true);
                                    c.connect();

                                    StringBuilder b = new StringBuilder();
                                    BufferedReader reader = new BufferedReader(new InputStreamReader(c.getInputStream(), "UTF-8"));
                                    String oneLine;
                                    // Lines are joined with '\n'. The JSON parser ignores the
                                    // extra whitespace this adds.
                                    while ((oneLine = reader.readLine()) != null) {
                                        b.append(oneLine).append('\n');
                                    }
                                    reader.close();
                                    c.disconnect();

                                    String response = b.toString();
                                    JSONObject profiles = new JSONObject(response);

                                    // Success requires the reply to carry "error": false. A
                                    // missing key defaults to true, so {} fails and
                                    // {"error":false} succeeds. A network error, a non-JSON body
                                    // or a thrown exception also leaves success false, which leads
                                    // to the mismatch dialog.
                                    success = !(profiles.optBoolean("error", true));

                                } catch (Exception e) {

                                }

                                // On success the badge number is saved as BadgeId and every row of
                                // userAssets is deleted. The forced sync then refills the data,
                                // and its callback opens Assets.
                                if (success) {
                                    SharedPreferences myPrefs = ShellUtils.getSharedPreferences(ctx, "FM_Profile", MODE_PRIVATE);
                                    SharedPreferences.Editor prefsEditor = myPrefs.edit();
                                    prefsEditor.putString("BadgeId", emailAddress);
                                    prefsEditor.commit();
                                    UserDatabase.getDatabase(Settings.this).execSQL("DELETE FROM userAssets WHERE 1");

                                    SyncEngine.sync(Settings.this, new SyncEngine.Delegate() {
                                        @Override
                                        public void syncDone() {
                                            Settings.this.startActivity(new Intent(Settings.this, Assets.class));
                                        }
                                    }, true);
                                } else {
                                    // The mismatch message is shown only from a second
                                    // connectivity check, so it appears only once a connection is
                                    // confirmed.
                                    ConnectivityCheck.isConnected(ctx, new ConnectivityCheck.ConnectivityDeterminedListener() {
                                        @Override
                                        public void onConnectionEstablished() {
                                            AlertDialog.Builder builder = new AlertDialog.Builder(Settings.this);
                                            builder.setTitle(SyncEngine.localizeString(ctx, "Error"));
                                            builder.setMessage(SyncEngine.localizeString(ctx, "invalidBadgeMessage", "The badge and last name do not match. Please re-check your badge and try again. If you recently registered, please try again in a few hours."));
                                            builder.setNegativeButton(SyncEngine.localizeString(ctx, "OK"), null);
                                            builder.create().show();
                                        }
                                    });
                                }

                            }
                        }).setNegativeButton(SyncEngine.localizeString(ctx, "Cancel"), null).create().show();
                    }
                });
            } else if (caption.equals(SyncEngine.localizeString(this, "Link Exhibitor Account"))) {
                ConnectivityCheck.isConnected(this, new ConnectivityCheck.ConnectivityDeterminedListener() {
                    @Override
                    public void onConnectionEstablished() {
                        Intent i = new Intent(Settings.this, ExhibitorLogin.class);
                        Settings.this.startActivity(i);
                    }
                });
            } else if (caption.equals(SyncEngine.localizeString(this, "Multi Device Sync"))) {
                ConnectivityCheck.isConnected(this, new ConnectivityCheck.ConnectivityDeterminedListener() {
                    @Override
                    public void onConnectionEstablished() {
                        Intent i = new Intent(Settings.this, MultiDeviceSync.class);
                        // The result returns to onActivityResult under the MULTI_DEVICE_SYNC
                        // request code.
                        Settings.this.startActivityForResult(i, MULTI_DEVICE_SYNC);
                    }
                });
            } else if (caption.equals(SyncEngine.localizeString(this, "Set Availability"))) {
                Intent i = new Intent(this, ExhibitorAvailability.class);
                startActivity(i);
            } else if (caption.equals(SyncEngine.localizeString(this, "Select Language"))) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(SyncEngine.localizeString(this, "Select Language"));

                try {
                    // If features, full_locales or locales is missing, a NullPointerException
                    // reaches the outer catch, the stack trace is printed and no language dialog
                    // appears.
                    JSONObject languageSelectorLanguages = SyncEngine.getShowRecord(this).optJSONObject("features").optJSONObject("languageSelectorLanguages");
                    JSONArray fullLocales = SyncEngine.getShowRecord(this).optJSONArray("full_locales");
                    JSONArray partialLocales = SyncEngine.getShowRecord(this).optJSONArray("locales");

                    // The two lists are kept parallel: index n of languages is the label and index
                    // n of languageCodes is its code. The dialog's item index depends on this
                    // pairing.
                    final ArrayList<String> languages = new ArrayList<String>();
                    final ArrayList<String> languageCodes = new ArrayList<String>();

                    // full_locales come first, then locales, then the selector map. A code already
                    // present is skipped, so the first source to list a code sets its label. For
                    // example, full [en] and partial [en, fr] give English, then French.
                    for (int i = 0; i < fullLocales.length(); i++) {
                        JSONObject oneLocale = fullLocales.getJSONObject(i);
                        if (!languageCodes.contains(oneLocale.getString("code"))) {

                            languages.add(oneLocale.getString("name"));
                            languageCodes.add(oneLocale.getString("code"));
                        }
                    }

                    for (int i = 0; i < partialLocales.length(); i++) {
                        JSONObject oneLocale = partialLocales.getJSONObject(i);
                        if (!languageCodes.contains(oneLocale.getString("code"))) {

                            languages.add(oneLocale.getString("name"));
                            languageCodes.add(oneLocale.getString("code"));
                        }
                    }

                    // The inner try makes the selector map optional. If it fails, the lists built
                    // from the locale arrays are still shown.
                    try {

                        Iterator<String> languageKeys = languageSelectorLanguages.keys();
                        while (languageKeys.hasNext()) {
                            String key = languageKeys.next();
                            // The map is keyed by display name with the code as its value, so the
                            // key becomes the label.
                            String code = languageSelectorLanguages.optString(key);
                            if (!languageCodes.contains(code)) {

                                languages.add(key);
                                languageCodes.add(code);
                            }
                        }


                    } catch (Exception e) {
                      e.printStackTrace();
                    }

                    String[] languageNames = new String[languages.size()];
                    languages.toArray(languageNames);
                    builder.setItems(languageNames, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int id) {

                            // id is the tapped row index, used directly in the parallel code list.
                            String languageCode = languageCodes.get(id);
                            if (languageCode != null) {
                                SharedPreferences.Editor editor = ShellUtils.getSharedPreferences(Settings.this, "Prefs", MODE_PRIVATE).edit();
                                editor.putString("language", languageCode);
                                // language_code keeps the part before the first hyphen, for
                                // example "pt-BR" gives "pt" and "en" stays "en". The full code is
                                // stored under "language".
                                String[] separated = languageCode.split("-");
                                if (separated.length > 0) {
                                    editor.putString("language_code", separated[0]);
                                } else {
                                    editor.putString("language_code", languageCode);
                                }
                                editor.commit();
                                // The profile is marked edited before the background
                                // user-information update that follows.
                                SharedPreferences.Editor e = ShellUtils.getSharedPreferences(Settings.this, "FM_Profile", MODE_PRIVATE).edit();
                                e.putBoolean("FM_Profile_Edited", true);
                                e.commit();

                                SyncEngine.backgroundUpdateUserInformation(Settings.this, null);

                                // Restarts the dashboard with CLEAR_TOP and finishes this screen,
                                // so the UI is rebuilt in the newly chosen language.
                                Intent i = new Intent(Settings.this, ScreenRenderer.class);
                                i.putExtra("name", "dashboard");
                                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                Settings.this.startActivity(i);
                                Settings.this.finish();
                            }

                        }
                    });
                    builder.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (caption.equals(SyncEngine.localizeString(this, "PrivacyPolicy"))) {
                // Builds a URI of the form <app scheme>://privacyPolicy and lets FMUriLauncher
                // route it.
                FMUriLauncher.launchUri(this, Uri.parse(SyncEngine.urlscheme(this) + "://" + "privacyPolicy"));
            } else if (caption.equals(SyncEngine.localizeString(this, "Lead Scanner Settings"))) {
                Leads.showScannerSettings(this);
            } else if (caption.equals(SyncEngine.localizeString(this, "ExitToShell", "Exit to show list"))) {
                // Runs the static reset, which wipes the show data and returns to the launch
                // screen.
                deactivateShow(this);
            } else if (caption.equals("Custom URI")) {
                launchCustomUri();
            } else if (caption.equals("Custom Captions")) {
                launchCustomCaptionTool();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // RESULT_OK triggers a forced sync. RESULT_FIRST_USER shows an error.
        // RESULT_CANCELED (0) does nothing.
        if (requestCode == MULTI_DEVICE_SYNC) {
            if (resultCode == RESULT_OK) {
                // Success so try a sync
                SharedPreferences.Editor prefsEditor = ShellUtils.getSharedPreferences(this, "FM_Profile", MODE_PRIVATE).edit();
                // The edited flag is written synchronously before the forced sync starts, in the
                // same way the language choice does it.
                prefsEditor.putBoolean("FM_Profile_Edited", true);
                prefsEditor.commit();

                // Passes this activity as the delegate. Its syncDone is empty, so the user stays
                // on this screen after the sync.
                SyncEngine.sync(this, this, true);
            } else if (resultCode == RESULT_FIRST_USER) {
                // Failed, inform & stay on page
                new AlertDialog.Builder(this)
                        .setMessage(SyncEngine.localizeString(this, "multiDeviceSyncFail", "Your account could not be linked."))
                        .setTitle(SyncEngine.localizeString(this, "Error"))
                        .setCancelable(false)
                        .setPositiveButton(SyncEngine.localizeString(this, "Ok"), new DialogInterface.OnClickListener() {
                            // The dialog cannot be cancelled, so this button is the only way to
                            // close it.
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        })
                        .show();
            }
        }
    }

    /**
     * Logs the tap, then either opens an email chooser with a filled-in invitation or explains
     * that an email account is needed.
     */
    private void inviteYourFriends() {
        UserDatabase.logAction(Settings.this, "Tapped Invite Friends Button");
        if (FMApplication.isIntentAvailable(Settings.this, Intent.ACTION_VIEW)) {
            SharedPreferences profilePrefs;
            profilePrefs = ShellUtils.getSharedPreferences(Settings.this, "FM_Profile", MODE_PRIVATE);
            // The text holds four %@ placeholders, filled in order by the replaceFirst calls
            // below: show name, abbreviation, first name, last name. A missing profile name
            // becomes an empty string, and any extra replaceFirst finds nothing and leaves the
            // text as it is.
            String body = SyncEngine.localizeString(this, "inviteFriendsEmailBodyNew", "I'm using the mobile app for %@ and think you'd like it too.  Here is a link: <br>http://m.eventapp.example/%@<br><br>%@ %@");
            body = body.replaceFirst("%@", SyncEngine.getShowName(this));
            body = body.replaceFirst("%@", SyncEngine.abbreviation(this));
            body = body.replaceFirst("%@", profilePrefs.getString("FM_First_Name", ""));
            body = body.replaceFirst("%@", profilePrefs.getString("FM_Last_Name", ""));

            String subject = SyncEngine.localizeString(this, "inviteFriendsEmailSubjectNew", "Check out the app for %@");
            // One placeholder, for example "Check out the app for %@" with show name "Expo" gives
            // "Check out the app for Expo".
            subject = subject.replaceFirst("%@", SyncEngine.getShowName(this));
            // A "mailto:" URI with ACTION_SENDTO limits the chooser to email apps.
            Intent i = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
            i.putExtra(Intent.EXTRA_SUBJECT, subject);
            // Html.fromHtml turns the <br> tags in the body into line breaks, so the message
            // arrives as styled text.
            i.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(body));
            startActivity(Intent.createChooser(i, "Email:"));
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(Settings.this);
            builder.setTitle(SyncEngine.localizeString(this, "Email Account Needed"));
            builder.setMessage(SyncEngine.localizeString(this, "inviteFriendsNoEmailMessage", "You need an email account configured on your device to invite your friends."));
            builder.setPositiveButton(SyncEngine.localizeString(this, "OK"), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                }
            });
            builder.setCancelable(true);
            builder.show();
        }
    }

    /**
     * Fills one template from three sources in turn: userNotes, map notes and handout pages. Each
     * entry sets TITLE, SUBTITLE and TEXT, parses main.note.note_page and then main.note. A final
     * parse of main produces the text handed to the mail intent.
     */
    private void emailNotes() {
        UserDatabase.logAction(Settings.this, "Tapped Email Notes Button");
        String notesText = " " + SyncEngine.localizeString(this, "Notes") + ": ";
        Template tpl = FMTemplateTheme.getTemplate(this, "notes_email", false);

        if (FMApplication.isIntentAvailable(Settings.this, Intent.ACTION_VIEW)) {

            // Columns by index: 0 is linkedName, 1 is notes, 2 is noteType and 3 is linkedId.
            Cursor cur = UserDatabase.getDatabase(this).rawQuery("SELECT linkedName, notes, noteType, linkedId FROM userNotes", null);

            while (cur.moveToNext()) {
                // Empty or null notes are skipped. Meeting notes are included only if the meeting
                // row exists and its hidden value is not 1, so a note whose meeting is missing is
                // dropped.
                if (cur.getString(1) != null && cur.getString(1).length() > 0) {
                    if (cur.getString(2).equals("meeting")) {
                        Cursor meeting = UserDatabase.getDatabase(this).rawQuery("SELECT hidden FROM meetings WHERE serverId = ?", new String[] {cur.getString(3)});
                        if (meeting.moveToFirst() && meeting.getInt(0) != 1) {
                            tpl.assign("TITLE", "");
                            tpl.assign("SUBTITLE", cur.getString(0) + notesText);
                            tpl.assign("TEXT", cur.getString(1));
                            tpl.parse("main.note.note_page");
                            // main.note is parsed right after its single note_page, so each plain
                            // note becomes its own block.
                            tpl.parse("main.note");
                        }
                        meeting.close();
                    } else {
                        tpl.assign("TITLE", "");
                        tpl.assign("SUBTITLE", cur.getString(0) + notesText);
                        tpl.assign("TEXT", cur.getString(1));
                        tpl.parse("main.note.note_page");
                        tpl.parse("main.note");
                    }
                }
            }
            cur.close();


                // Map notes are sorted by placeId, so notes for the same place end up next to each
                // other in the email.
                Cursor mapNoteCursor = UserDatabase.getDatabase(this).rawQuery("SELECT userMapNotes.notes, userMapNotes.placeId " +
                        "From userMapNotes " +
                        "ORDER BY userMapNotes.placeId ASC", null);
                while (mapNoteCursor.moveToNext()) {
                        // placeId is matched against the place's rowid, and the place name becomes
                        // the subtitle.
                        Place place = Place.getPlaceMatching(this, "WHERE rowid = ?", new String[]{mapNoteCursor.getString(1)});
                        tpl.assign("TITLE", "");
                        tpl.assign("SUBTITLE", place.name + notesText);
                        tpl.assign("TEXT", mapNoteCursor.getString(0));
                        tpl.parse("main.note.note_page");
                        tpl.parse("main.note");
            }
            mapNoteCursor.close();


            // add handout notes
            List<PDFViewer.Handout> allHandouts = UserDatabase.getHandoutsWithBookmarksOrNotes(this);

            for (PDFViewer.Handout handout : allHandouts) {
                handout.name = UserDatabase.getHandoutName(this, handout.handoutId, handout.type);
                handout.handoutPages = UserDatabase.getHandoutPages(this, handout);
                handout.owningName = PDFViewer.getHandoutOwningName(this, handout);

                tpl.assign("TITLE", handout.name);
                if (handout.owningName != null)
                    tpl.assign("SUBTITLE", handout.owningName);
                else
                    tpl.assign("SUBTITLE", "");

                // Only pages with a bookmark or a note are output, each with an image link
                // labelled by its one-based page number. For example, pageNumber 0 reads "page 1".
                for (int i=0; i<handout.handoutPages.size(); i++) {
                    PDFViewer.HandoutPage handoutPage = handout.handoutPages.get(i);
                    boolean hasBookmark = handoutPage.bookmarked;
                    boolean hasNote = handoutPage.noteText != null;

                    if (hasBookmark || hasNote) {
                        tpl.assign("IMAGEURL", handoutPage.url);
                        tpl.assign("IMAGELINKTEXT", handout.name + " " + SyncEngine.localizeString(this,"page") + " " + (handoutPage.pageNumber + 1));
                        tpl.parse("main.note.note_page.imagelink");
                        if (hasNote) {
                            tpl.assign("TEXT", handoutPage.noteText);
                        } else {
                            // A bookmark-only page clears TEXT, so the previous page's note does
                            // not carry over.
                            tpl.assign("TEXT", "");
                        }
                        tpl.parse("main.note.note_page");
                    }
                }
                // One main.note block per handout, parsed after all its pages, even when no page
                // qualified.
                tpl.parse("main.note");
            }

            tpl.parse("main");
            Utils.startGmailIntent(Settings.this, tpl.out());

        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(Settings.this);
            builder.setTitle(SyncEngine.localizeString(this, "Email Account Needed"));
            builder.setMessage(SyncEngine.localizeString(this, "You need an email account configured on your device to email your notes."));
            builder.setPositiveButton(SyncEngine.localizeString(this, "OK"), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                }
            });
            builder.setCancelable(true);
            builder.show();
        }
    }

    /**
     * Static, so it can be called with any Context. It wipes the databases, removes the stored
     * show abbreviation, refreshes the app's custom reporting data and then restarts LaunchScreen
     * in a new, cleared task with shellRefresh set.
     */
    public static void deactivateShow(Context ctx) {
        ShellUtils.resetDatabases(ctx);
        SharedPreferences.Editor e = ctx.getSharedPreferences("Prefs", Context.MODE_PRIVATE).edit();
        e.remove("fm_abbreviation");
        e.commit();

        FMApplication.updateRollbarCustomData(ctx);

        Intent i = new Intent(ctx, LaunchScreen.class);
        // NEW_TASK lets a non-activity context start the screen, and CLEAR_TASK removes every
        // screen that belonged to the deactivated show.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        i.putExtra("shellRefresh", true);
        ctx.startActivity(i);
    }

    /**
     * Required by SyncEngine.Delegate. The forced sync that uses this activity as its delegate
     * needs no follow-up.
     */
    public void syncDone() {

    }

    /**
     * Reuses the unlock dialog layout: the username field becomes the URI entry and the
     * unlock-code field is hidden.
     */
    private void launchCustomUri(){
        LayoutInflater inflater = LayoutInflater.from(this);
        final View textEntryView = inflater.inflate(R.layout.unlock_dialog, null);

        TextView description = (TextView) textEntryView.findViewById(android.R.id.text1);
        description.setText("Enter a Uri to launch");

        final EditText etAbbr = (EditText) textEntryView.findViewById(R.id.username);
        etAbbr.setHint("Uri");
        // Removing the transformation method shows the typed text exactly as entered.
        etAbbr.setTransformationMethod(null);
        final String text = SyncEngine.urlscheme(Settings.this)+"://";
        etAbbr.setText(text);
        // Pre-filled with the app scheme and "://", with the cursor placed at the end so only the
        // path needs typing.
        etAbbr.setSelection(text.length());
        EditText etPW = (EditText) textEntryView.findViewById(R.id.unlock_code);
        etPW.setVisibility(View.GONE);

        AlertDialog.Builder builder = new AlertDialog.Builder(Settings.this);

        builder.setTitle("URI")
                .setView(textEntryView)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Whatever text is in the field is parsed and sent to FMUriLauncher.
                        FMUriLauncher.launchUri(Settings.this, Uri.parse(etAbbr.getText().toString()));
                    }
                })
                .create().show();
    }

    /**
     * A development aid. The entered text is passed through localizeString, and a second dialog
     * shows the input next to its localized caption.
     */
    private void launchCustomCaptionTool(){
        LayoutInflater inflater = LayoutInflater.from(this);
        final View textEntryView = inflater.inflate(R.layout.unlock_dialog, null);

        TextView description = (TextView) textEntryView.findViewById(android.R.id.text1);
        description.setText("Enter any text to view its captioning");

        final EditText etAbbr = (EditText) textEntryView.findViewById(R.id.username);
        etAbbr.setHint("String");

        EditText etPW = (EditText) textEntryView.findViewById(R.id.unlock_code);
        etPW.setVisibility(View.GONE);

        AlertDialog.Builder builder = new AlertDialog.Builder(Settings.this);

        builder.setTitle("Custom Captions")
                .setView(textEntryView)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(Settings.this);
                        builder.setTitle( SyncEngine.localizeString(Settings.this, "Custom Captions"));
                        // The typed text itself is used as the localization key, so an unknown key
                        // shows whatever localizeString returns for it.
                        builder.setMessage(etAbbr.getText().toString()+"\n\n is captioned to \n\n"+ SyncEngine.localizeString(Settings.this, etAbbr.getText().toString()))
                                .setCancelable(true)
                                .setNeutralButton( SyncEngine.localizeString(Settings.this, "OK"), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface di, int i) {
                                    }
                                });

                        builder.create().show();

                    }
                })
                .create().show();
    }
}
