package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.talnora.android.followme.idio2014.R;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class SettingsTest extends AppTest {

	private List<String> rowsFor(String features) throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		ShellUtils.getShellSharedPreferences(ctx, "Prefs", 0).edit().putString("fm_abbreviation", "test-show2").commit();
		File dir = ShellUtils.getFilesDir(ctx);
		dir.mkdirs();
		try (FileWriter w = new FileWriter(new File(dir, "show.json"))) {
			w.write("{\"name\":\"Test\",\"features\":" + features + "}");
		}
		SyncEngine.clearShowRecordCache();
		Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
		ListAdapter adapter = ((ListView) settings.findViewById(R.id.settingsList)).getAdapter();
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.getItem(i) != null) rows.add((String) adapter.getItem(i));
		}
		return rows;
	}

	@Test
	public void featuresAddAndDropRows() throws Exception {
		assertEquals("[MyProfile, Invite your Friends, Email All Notes, PrivacyPolicy, Custom URI, Custom Captions]", rowsFor("{}").toString());
		assertEquals("[Online Profile Login, Link My Badge, Invite your Friends, Email All Notes, Link Exhibitor Account, "
				+ "Multi Device Sync, Select Language, PrivacyPolicy, Custom URI, Custom Captions]",
				rowsFor("{\"onlineProfile\":true,\"leadsAllowBadgeLink\":true,\"myProfile\":false,"
						+ "\"linkExhibitorAccount\":true,\"multidevicesync\":true,\"languageSelector\":true}").toString());
	}
}
