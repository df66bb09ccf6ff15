package com.talnora.android.followme;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import java.util.Arrays;

/** Lead scanning on an exhibitor device (see ExhibitorLogin). */
public class Leads {
	private static final String[] SCANNERS = {"camera", "bluetooth"};

	/**
	 * Offers the scanners a badge can be read with and stores the choice as Prefs "leadScanner"
	 * (camera by default). When the linked account may not scan leads, says so instead.
	 */
	public static void showScannerSettings(Context ctx) {
		final SharedPreferences prefs = ShellUtils.getSharedPreferences(ctx, "Prefs", Context.MODE_PRIVATE);
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx).setTitle(SyncEngine.localizeString(ctx, "Lead Scanner Settings"));
		if (prefs.getBoolean("leadsEnabled", false)) {
			String[] names = {SyncEngine.localizeString(ctx, "Camera"), SyncEngine.localizeString(ctx, "Bluetooth Scanner")};
			int checked = Arrays.asList(SCANNERS).indexOf(prefs.getString("leadScanner", SCANNERS[0]));
			builder.setSingleChoiceItems(names, checked, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					prefs.edit().putString("leadScanner", SCANNERS[which]).commit();
					dialog.dismiss();
				}
			});
		} else {
			builder.setMessage(SyncEngine.localizeString(ctx, "leadsNotEnabledMessage", "Lead scanning is not enabled for this exhibitor account."))
					.setPositiveButton(SyncEngine.localizeString(ctx, "OK"), null);
		}
		builder.show();
	}
}
