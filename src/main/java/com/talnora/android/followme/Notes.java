/*
 * Edits a free-text note for a linked record (exhibitor, event or other types) or for a point on a
 * map, and stores it in the user database. An intent built by handleNotesActivity carries the type
 * and linked id. onCreate loads any stored text into the edit field. The Save, Send or Actions
 * menu items, or the Back key, then lead to saveNote or saveMapNote, followed by finish. Map notes
 * live in userMapNotes keyed by row id, with -1 meaning not yet stored; other notes live in
 * userNotes keyed by linkedId plus noteType. A Move request sets moveMapNoteOnClose, so closing
 * hands the note's row id back to the caller.
 */
package com.talnora.android.followme;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

import com.talnora.android.followme.DataTypes.MapNote;
import com.talnora.android.followme.DataTypes.Place;
import com.talnora.android.followme.Template.Template;
import com.talnora.android.followme.idio2014.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

public class Notes extends TimedDualPaneActivity {
	/**
	 * Read from the launching intent in onCreate; noteX and noteY are set only for a map note not
	 * yet stored, and linkedName is used in the email subtitle and stored with a new userNotes
	 * row.
	 */
	private String type, linkedId, linkedName, noteX, noteY, placeServerId;
	/**
	 * mapNoteId stays -1 until a map note has a row, and saveMapNote replaces it with the new row
	 * id; exhibitorId comes from getLong, which yields 0 when the extra is absent.
	 */
	private Long mapNoteId, exhibitorId;
	/**
	 * Set by moveMapNote so that mapNoteFinish returns a move request; the Cancel button of the
	 * map save prompt clears it again.
	 */
	private boolean moveMapNoteOnClose = false;

	/**
	 * Checks the keys exhibitor, then event, then map, and returns null when none is present; for
	 * a map, an existing note is named by mapNoteId, otherwise the noteX/noteY position is passed,
	 * all as strings that onCreate reads back.
	 */
	public static Intent handleNotesActivity(Context ctx, HashMap<String,String> parameters) {
		Intent intent = null;

		if (parameters.containsKey("exhibitor")) {
			intent = new Intent(ctx, Notes.class);
			intent.putExtra("linkedId", parameters.get("exhibitor"));
			intent.putExtra("type", "exhibitor");
		}
		else if (parameters.containsKey("event")) {
			intent = new Intent(ctx, Notes.class);
			intent.putExtra("linkedId", parameters.get("event"));
			intent.putExtra("type", "event");
		}
		else if (parameters.containsKey("map")) {
			intent = new Intent(ctx, Notes.class);
			intent.putExtra("linkedId", parameters.get("map"));
			if (parameters.containsKey("mapNoteId")) {
				intent.putExtra("mapNoteId", parameters.get("mapNoteId"));
			}
			else {
				intent.putExtra("noteX", parameters.get("noteX"));
				intent.putExtra("noteY", parameters.get("noteY"));
			}
			
			// placeServerId is only used when saveMapNote logs the save.
			intent.putExtra("placeServerId", parameters.get("placeServerId"));				
			intent.putExtra("type", "map");
		}

		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTimedAction("My Profile");
		setContentView(R.layout.notes);

		// getExtras is dereferenced directly, so the activity must be started with extras that
		// include type.
		Bundle extras = getIntent().getExtras();
		type = extras.getString("type");
		linkedId = extras.getString("linkedId");
		exhibitorId = extras.getLong("exhibitorId");
		if (extras.containsKey("linkedName")) {
			linkedName = extras.getString("linkedName");
		}

		
		actionBar.setTitle(SyncEngine.localizeString(this, "Notes"));
		Cursor previousNote = null;
		if (type.equals("map")) {
			// mapNoteId arrives as a string extra and is parsed here; a missing key gives -1,
			// which the rest of the class treats as a map note that is not yet stored.
			mapNoteId = extras.containsKey("mapNoteId") ? Long.valueOf(extras.getString("mapNoteId")).longValue() : -1;
			placeServerId = extras.getString("placeServerId");
			// Map notes have no linked name, so the email subtitle starts with a space before the
			// localized Notes label.
			linkedName = "";
			if (mapNoteId == -1) {
				noteX = extras.getString("noteX");
				noteY = extras.getString("noteY");
			}
			previousNote = UserDatabase.getDatabase(this).rawQuery("SELECT notes from userMapNotes WHERE rowid = ?" ,new String[] {Long.toString(mapNoteId)});
		}
		else {
			previousNote = UserDatabase.getDatabase(this).rawQuery("SELECT notes from userNotes WHERE linkedId = ? AND noteType = ?" ,new String[] {linkedId, type});
		}
	    
	    // Only the first matching row is used to prefill the field; with no row the field keeps
	    // its layout default.
	    if (previousNote.moveToNext()) {
	    	EditText noteField = (EditText)findViewById(R.id.noteEditText);
	    	noteField.setText(previousNote.getString(0));
	    }
	    previousNote.close();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu is rebuilt on every preparation, so clearing first keeps items from piling up;
		// map notes get Actions, other notes get Send, and items are told apart later by title,
		// not by id.
		menu.clear();

		MenuItem toAdd;
		if (type.equals("map")) {
			toAdd = menu.add("Actions");
			toAdd.setIcon(getActionBarDrawable(R.drawable.settings_small));
			MenuItemCompat.setShowAsAction(toAdd, MenuItem.SHOW_AS_ACTION_IF_ROOM);
		}
		else {
			toAdd = menu.add("Send");
			toAdd.setIcon(getActionBarDrawable(R.drawable.messages));
			MenuItemCompat.setShowAsAction(toAdd, MenuItem.SHOW_AS_ACTION_IF_ROOM);
		}
		toAdd = menu.add(SyncEngine.localizeString(this, "Save"));
		MenuItemCompat.setShowAsAction(toAdd, MenuItem.SHOW_AS_ACTION_IF_ROOM);
		
		
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Dispatch compares title text, so these strings have to match the titles added in
		// onPrepareOptionsMenu.
		if (item.getTitle().equals("Send")) {
			emailNotes();
		}
		else if (item.getTitle().equals(SyncEngine.localizedStringResource(this, "Save"))) {
			EditText noteField = (EditText)findViewById(R.id.noteEditText);
			if (type.equals("map")) {
				saveMapNote(noteField.getText().toString());
			}
			else {
				saveNote(type, linkedId, noteField.getText().toString());
			}
			// Save closes the screen at once, with no prompt.
			finish();
		}
		else {
			// Actions opens the dialog and still falls through to the superclass, whose return
			// value is passed back.
			if (item.getTitle().equals("Actions")) {
				displayNoteActionMenu();
			}
			return super.onOptionsItemSelected(item);
		}
		return true;
	}
	
	/**
	 * Upserts the note keyed by linkedId and noteType. An existing row is rewritten only when the
	 * text differs, which resets synced to 0 and refreshes the date. Otherwise a new row is
	 * inserted with the linked record's name. The date is ten digits, two each for year, month,
	 * day, hour and minute.
	 */
	private void saveNote(String type, String linkedId, String note) {
		// Shift the local time by the time zone offset to get UTC
		Calendar cal = Calendar.getInstance();
		Date timeStamp = new Date(cal.getTimeInMillis() - TimeZone.getDefault().getOffset(cal.getTimeInMillis()));
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyMMddHHmm");
		Cursor previousNote = UserDatabase.getDatabase(this).rawQuery("SELECT rowId, notes from userNotes WHERE linkedId = ? AND noteType = ?" ,new String[] {linkedId, type});
		
			if (previousNote.moveToNext()) {
				// A compareTo of zero means the text is unchanged, so nothing is written and the
				// row keeps its synced flag.
				if (note.compareTo(previousNote.getString(1)) != 0) {
					UserDatabase.getDatabase(this).execSQL("UPDATE userNotes SET notes = ?, synced = 0, date = ? WHERE rowid = ?", new String[] {note, dateFormat.format(timeStamp), Long.toString(previousNote.getLong(0))});
				}
			}
			else {
				if (type.equals("exhibitor")) {
					// The exhibitor name is looked up by exhibitorId rather than linkedId; if no
					// row matches, linkedName keeps its value from onCreate.
					Cursor exhibitorName =  FMDatabase.getDatabase(this).rawQuery("SELECT name FROM exhibitors WHERE rowid = ?" ,new String[] {Long.toString(exhibitorId)});
					if (exhibitorName.moveToFirst()) {
						linkedName = exhibitorName.getString(0);
					}
					exhibitorName.close();
				}
				else if (type.equals("event") || type.equals("friend") || type.equals("meeting")) {
					// For these types the name comes straight from the intent's linkedName extra.
					linkedName = getIntent().getExtras().getString("linkedName");
				}

				UserDatabase.getDatabase(this).execSQL("INSERT INTO userNotes (linkedId, noteType, notes, linkedName, synced, date) VALUES(?,?,?,?,?,?)", new String[] {linkedId, type, note, linkedName, "0", dateFormat.format(timeStamp)});
			}
			// For a lead note the lead row is also marked unsynced, whether the note was updated,
			// left unchanged or newly inserted.
			if (type.equals("lead")) {
				UserDatabase.getDatabase(this).execSQL("UPDATE leads SET synced = 0 WHERE badgeId = ?", new String[] {linkedId});
			}
		previousNote.close();
	}
	
	/**
	 * When mapNoteId names a stored row, the note is rewritten only if the text differs, a null
	 * stored note counting as empty. Otherwise a new row is inserted and its row id is read back.
	 * Unlike saveNote, an update leaves the date column as it was.
	 */
	private void saveMapNote(String note) {
		Cursor previousNote = UserDatabase.getDatabase(this).rawQuery("SELECT rowid, notes from userMapNotes WHERE rowid = ?" ,new String[] {mapNoteId.toString()});
		if (previousNote.moveToNext()) {
			String prevNote = previousNote.isNull(1) ? "" : previousNote.getString(1); 
			if (!note.equals(prevNote)) {
				UserDatabase.getDatabase(this).execSQL("UPDATE userMapNotes SET notes = ? WHERE rowid = ?", new String[] {note, previousNote.getString(0)});
			}
		}
		else {
			Calendar cal = Calendar.getInstance();
			Date timeStamp = new Date(cal.getTimeInMillis() - TimeZone.getDefault().getOffset(cal.getTimeInMillis()));
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyMMddHHmm");
			
			// New map note. linkedId is the map's place row, and the position comes from the
			// noteX/noteY extras. Its row id is kept, so a move hands it on and a later save updates it.
			UserDatabase.getDatabase(this).execSQL("INSERT INTO userMapNotes (notes,date,placeId,x,y) VALUES(?,?,?,?,?)",
					     						   new String[] {note, dateFormat.format(timeStamp), linkedId, noteX, noteY});
			// last_insert_rowid reports the row most recently inserted on the connection it is
			// asked on, here the same getDatabase result used for the insert.
			mapNoteId = DatabaseUtils.longForQuery(UserDatabase.getDatabase(this), "SELECT last_insert_rowid()", null);
		}
		// Logged on every call, whether or not anything was written.
		UserDatabase.logAction(this, "Saving Map Note", placeServerId);
		
		previousNote.close();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	     // Back is routed through the save checks instead of closing the activity straight away.
	     if (keyCode == KeyEvent.KEYCODE_BACK) {
	          onBackKeyDown();
	          return true;
	     }
		 // Only Back is consumed; other keys, such as volume, get the default handling.
		 return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Map notes and linked notes use different unsaved-change checks before closing.
	 */
	private void onBackKeyDown() {
		if (type.equals("map")) {
			checkMapNoteChanges();
		}
		else {
			saveChangesAndFinish();
		}
	}

	/**
	 * The prompt is skipped only when a stored row exists and its non-null text equals the field.
	 * A note not yet stored (mapNoteId -1) always prompts, even with an empty field. Ok saves and
	 * closes, No closes without saving, and Cancel stays and drops any pending move.
	 */
	public void checkMapNoteChanges() {
		boolean prompt = true;
		EditText noteField = (EditText)findViewById(R.id.noteEditText);
		// Captured as final, so the Ok listener saves the text as it stood when the prompt opened.
		final String noteText = noteField.getText().toString();
		if (mapNoteId != -1) {
			Cursor previousNote = UserDatabase.getDatabase(this).rawQuery("SELECT rowid, notes from userMapNotes WHERE rowid = ?" ,new String[] {mapNoteId.toString()});
			if (previousNote.moveToNext()) {
				if (noteText != null) {
					if (!previousNote.isNull(1) && noteText.compareTo(previousNote.getString(1)) == 0) {
						prompt = false;
					}
				}
			}
			previousNote.close();
		}
		
		if (prompt) {
			AlertDialog d = new AlertDialog.Builder(this)
	        .setTitle(SyncEngine.localizeString(this, "Save Changes"))
	        .setMessage(SyncEngine.localizeString(this, "discardNotePrompt", "You have made changes to your notes without saving them. Would you like to save them?"))
	        .setNegativeButton(SyncEngine.localizeString(this,"Cancel"), new DialogInterface.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialog, int which) {
	            	if (moveMapNoteOnClose) {
	            		moveMapNoteOnClose = false;
	            	}
	                dialog.dismiss();     
	            }
	        })
	        .setNeutralButton(SyncEngine.localizeString(this, "No"), new DialogInterface.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialog, int which) {
	                dialog.dismiss();
	                mapNoteFinish();
	            }
	        })
	        .setPositiveButton(SyncEngine.localizeString(this, "Ok"), new DialogInterface.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialog, int which) {
	            	saveMapNote(noteText);
	                dialog.dismiss();
	                mapNoteFinish();
	            }
	        })
	        .create();

	    d.show();
		}
		else {
			mapNoteFinish();
		}
	}
	
	/**
	 * The tapped entry is matched against the same localized strings, so dispatch does not depend
	 * on list position.
	 */
	private void displayNoteActionMenu() {
		final String[] items = {SyncEngine.localizeString(this, "Email Note"), SyncEngine.localizeString(this, "Move Note"), SyncEngine.localizeString(this, "Delete Note")};

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setItems(items, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialogInterface, int item) {
		    	String title = items[item];
				if (title.equals(SyncEngine.localizeString(Notes.this, "Email Note"))) {
					emailNotes();
				}
				else if (title.equals(SyncEngine.localizeString(Notes.this, "Move Note"))) {
					moveMapNote();
				}
				else if (title.equals(SyncEngine.localizeString(Notes.this, "Delete Note"))) {
					confirmNoteDelete();
				}
		    }
		});

		builder.show();
	}

	/**
	 * Saves the current text first, so the email matches what is stored, then renders it through
	 * the notes_email template and hands the HTML to the mail intent.
	 */
	private void emailNotes() {
		UserDatabase.logAction(this, "Tapped Email Notes Button");

		EditText noteField = (EditText)findViewById(R.id.noteEditText);
		if (type.equals("map")) {
			saveMapNote(noteField.getText().toString());
		}
		else {
			saveNote(type, linkedId, noteField.getText().toString());
		}
		// Newlines become <br> because the template output is HTML; for example a note with lines
		// a and b becomes a<br>b.
		String body = noteField.getText().toString().replaceAll("\\n","<br>");

		try {
			Template tpl = FMTemplateTheme.getTemplate(this, "notes_email", false);
			tpl.assign("TITLE", "");
			tpl.assign("SUBTITLE", linkedName + " " + SyncEngine.localizeString(this, "Notes") + ": ");
			tpl.assign("TEXT", body);
			
			// Blocks are parsed innermost first, note_page, then note, then main, before out()
			// yields the rendered page.
			tpl.parse("main.note.note_page");
			tpl.parse("main.note");
			tpl.parse("main");

			Utils.startGmailIntent(this, tpl.out());
		} catch (Exception e) {
			Toast.makeText(this, SyncEngine.localizeString(this, "NoEmailApp", "No email application found on this device"), Toast.LENGTH_SHORT).show();
			e.printStackTrace();
		}

	}

	/**
	 * Asks before deleting the map note row named by mapNoteId and closing the activity; Cancel
	 * only dismisses the dialog.
	 */
	private void confirmNoteDelete() {
		final MapNote note = MapNote.getMapNote(this, mapNoteId);
		// The place is loaded before the dialog so its serverId can be logged at deletion. A note
		// not yet stored has no row, so its map's place row (linkedId) is used.
		final Place place = Place.getPlaceMatching(this, "WHERE rowid = ?", new String[] { note != null ? Long.toString(note.placeId) : linkedId });

		AlertDialog d = new AlertDialog.Builder(this)
        .setTitle(SyncEngine.localizeString(this, "Delete Note"))
        .setMessage(SyncEngine.localizeString(this, "Delete Map Note Confirm", "Are you sure you wish remove this note from the map?"))
        .setNegativeButton(SyncEngine.localizeString(this, "Cancel"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();     
            }
        })
        .setPositiveButton(SyncEngine.localizeString(this, "Ok"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                UserDatabase.logAction(Notes.this, "Deleting Map Note", place.serverId);
                UserDatabase.getDatabase(Notes.this).execSQL("DELETE FROM userMapNotes WHERE rowid = ?", new String[] {Long.toString(mapNoteId)});
                // finish is called without setResult, so the caller receives no move request.
                finish();
            }
        })
        .create();

    d.show();
    
	}

	/**
	 * Marks the close as a move and reuses the save prompt, so pending edits can be saved before
	 * the caller gets the note's row id.
	 */
	private void moveMapNote() {
		moveMapNoteOnClose = true;
		checkMapNoteChanges();
	}
	
	/**
	 * Without a pending move the activity closes with whatever result is already set.
	 */
	private void mapNoteFinish() {
		if (moveMapNoteOnClose) {
			Intent moveNoteData = new Intent();
			// RESULT_FIRST_USER with the note's row id tells the caller to start moving this note.
			// setResult must run before finish to be delivered.
			moveNoteData.putExtra("moveMapNote", mapNoteId);
			setResult(RESULT_FIRST_USER, moveNoteData);
		}
		finish();
	}

	/**
	 * Back handling for linked notes. With no stored row, the text is saved and the screen closes
	 * without asking, even if the field is empty. With a stored row, it prompts only when the
	 * field differs: Yes saves and closes, No closes, Cancel stays.
	 */
	private void saveChangesAndFinish() {
		final EditText noteField = (EditText)findViewById(R.id.noteEditText);
		// The cursor is closed at the end of this method, before any dialog button can run; the
		// listeners use only the field and the activity's own fields.
		final Cursor previousNote = UserDatabase.getDatabase(this).rawQuery("SELECT notes from userNotes WHERE linkedId = ? AND noteType = ?" ,new String[] {linkedId, type});

	    if (previousNote.moveToFirst()) {
		    if (!noteField.getText().toString().equals(previousNote.getString(0))) {
		    	AlertDialog d = new AlertDialog.Builder(this)
		        .setTitle(SyncEngine.localizeString(this, "Save Changes"))
		        .setMessage(SyncEngine.localizeString(this, "discardNotePrompt", "You have made changes to your notes without saving them. Would you like to save them?"))
		        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
		            @Override
		            public void onClick(DialogInterface dialog, int which) {
		                dialog.dismiss();     
		            }
		        })
		        .setNeutralButton("No", new DialogInterface.OnClickListener() {
		            @Override
		            public void onClick(DialogInterface dialog, int which) {
		                dialog.dismiss();
		                finish();
		            }
		        })
		        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
		            @Override
		            public void onClick(DialogInterface dialog, int which) {
		            	saveNote(type, linkedId, noteField.getText().toString());
		                dialog.dismiss();
		                finish();
		            }
		        })
		        .create();

		    d.show();
		    }
		    else {
			    finish();
		    }
	    }
	    else {
	    	saveNote(type, linkedId, noteField.getText().toString());
	    	finish();
	    }
	    previousNote.close();
	}

}
